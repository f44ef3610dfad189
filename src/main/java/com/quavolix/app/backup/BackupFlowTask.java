/*
 * Wraps one of two static BackupFlow calls as a Runnable. Kind 0 calls dismissProgressThen, and
 * every other kind calls restoreInWorker, both with the same flow, action and window.
 */
package com.quavolix.app.backup;

import kotlin.jvm.functions.Function0;

/**
 * Lance l'une des deux suites de BackupFlow ; le constructeur utilisé choisit laquelle.
 */
public final class BackupFlowTask implements Runnable {
    public final byte kind;
    public final BackupFlow flow;
    public final BackupFlow.ProgressWindow progressWindow;
    public final Function0 action;

    /**
     * This constructor takes the action before the window and sets kind 0.
     */
    public BackupFlowTask(BackupFlow backupFlow, Function0 clickAction, BackupFlow.ProgressWindow progressWindow) {
        this.kind = 0;
        this.flow = backupFlow;
        this.progressWindow = progressWindow;
        this.action = clickAction;
    }

    /**
     * This constructor takes the window before the action and sets kind 1; the two constructors
     * differ only in parameter order.
     */
    public BackupFlowTask(BackupFlow backupFlow, BackupFlow.ProgressWindow progressWindow, Function0 clickAction) {
        this.kind = 1;
        this.flow = backupFlow;
        this.progressWindow = progressWindow;
        this.action = clickAction;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                BackupFlow.dismissProgressThen(this.flow, this.action, this.progressWindow);
                return;
            // Any kind other than 0 leads to restoreInWorker.
            default:
                BackupFlow.restoreInWorker(this.flow, this.action, this.progressWindow);
                return;
        }
    }
}
