/*
 * Stand-in for androidx.work's WorkSpec (androidx.work is not served here): the type and the list
 * mapping the project's mapper calls, which hands the list on unchanged.
 */
package androidx.work.impl.model;

import java.util.List;

public class WorkSpec {
    public static List a(List specs) {
        return specs;
    }
}
