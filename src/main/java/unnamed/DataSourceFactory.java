/*
 * Declares one method that supplies a media3 DataSource to its caller.
 */
package unnamed;

public interface DataSourceFactory {
   androidx.media3.datasource.DataSource createDataSource();
}
