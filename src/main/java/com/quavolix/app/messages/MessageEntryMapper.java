/*
 * Callback that applies MessagesPage.matchesTab for one tab: each object passed to invoke is cast
 * to ActivityLog.Entry and tested against the captured page and tab.
 */
package com.quavolix.app.messages;

import kotlin.jvm.functions.Function1;

public final class MessageEntryMapper implements Function1 {

    public final MessagesPage page;
    public final MessagesPage.Tab tab;

    public MessageEntryMapper(MessagesPage.Tab tab, MessagesPage page) {
        this.page = page;
        this.tab = tab;
    }

    @Override
    public final Object invoke(Object obj) {
        // An argument that is not an ActivityLog.Entry fails here with ClassCastException.
        return MessagesPage.matchesTab(this.page, this.tab, (ActivityLog.Entry) obj);
    }
}
