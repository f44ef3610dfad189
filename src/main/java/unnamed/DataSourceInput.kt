/*
 * The extractor input over an opened DataSource: reads from where the source was opened, counting
 * the bytes read so the extractor knows where it stands; longueur is what open returned (-1 when
 * unknown).
 */
package unnamed

import androidx.media3.datasource.DataSource
import androidx.media3.extractor.ExtractorInput

class DataSourceInput(
    private val source: DataSource,
    private var position: Long,
    private val longueur: Long,
) : ExtractorInput {
    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        val lu = source.read(buffer, offset, length)
        if (lu > 0) position += lu
        return lu
    }

    override fun getPosition(): Long = position

    override fun getLength(): Long = longueur
}
