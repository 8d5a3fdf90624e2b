package expo.modules.textselection;

public final class R {
    private R() {
    }
}
