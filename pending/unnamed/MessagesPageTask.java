/*
 * Defers one of eight MessagesPage callbacks until invoke runs. The constructor fixes the page and
 * a byte id, and invoke switches on the id and returns the callback's result. Ids 0 to 6 map to
 * messagesLambda0 to messagesLambda6.
 */
package unnamed;

import com.quavolix.app.messages.MessagesPage;
import kotlin.jvm.functions.Function0;

// Runs one of the messages page's callbacks, chosen by id.
public final class MessagesPageTask implements Function0 {
    public final byte id;
    public final MessagesPage messagesPage;

    public MessagesPageTask(MessagesPage messagesPage, byte id) {
        this.id = id;
        this.messagesPage = messagesPage;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        byte b = this.id;
        MessagesPage messagesPage = this.messagesPage;
        switch (b) {
            case 0:
                return MessagesPage.messagesLambda0(messagesPage);
            case 1:
                return MessagesPage.messagesLambda1(messagesPage);
            case 2:
                return MessagesPage.messagesLambda2(messagesPage);
            case 3:
                return MessagesPage.messagesLambda3(messagesPage);
            case 4:
                return MessagesPage.messagesLambda4(messagesPage);
            case 5:
                return MessagesPage.messagesLambda5(messagesPage);
            case 6:
                return MessagesPage.messagesLambda6(messagesPage);
            // Reached by id 7 and by any id outside 0 to 7.
            default:
                return MessagesPage.messagesLambda7(messagesPage);
        }
    }
}
