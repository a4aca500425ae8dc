/*
 * Holds a custom permission name as a string constant for code.
 */
package cn.dalrinex;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="cn.dalrinex.permission.JPUSH_MESSAGE";
    }
}
