package expo.modules.signcore;

public final class R {
    private R() {
    }
}
