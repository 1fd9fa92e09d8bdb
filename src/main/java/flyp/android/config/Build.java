/*
 * Answers product-flavor and build-type queries by comparing two string literals, so each result
 * is fixed: here only isSolo and isRelease return true.
 */
package flyp.android.config;

public class Build {

    //    product-flavor
    public static boolean isKddi() {
        return "solo".equals("kddi");
    }
    public static boolean isSolo() {
        return "solo".equals("solo");
    }
    public static boolean isFlex() {
        // True when the flavor literal is either flex or kddi, so a kddi build also counts as
        // flex.
        return "solo".equals("flex") || "solo".equals("kddi");
    }
    public static boolean isFlyp() {
        return "solo".equals("flyp");
    }
    public static boolean isIzzi() {
        return "solo".equals("izzi");
    }

//    build-type
    public static boolean isDev() {
        return "release".equals("dev");
    }
    public static boolean isQA() {
        return "release".equals("debug");
    }
    public static boolean isRelease() {
        return "release".equals("release");
    }
    public static boolean isProd() {
        return "release".equals("prod");
    }
}
