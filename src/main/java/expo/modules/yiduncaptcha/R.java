package expo.modules.yiduncaptcha;

public final class R {
    private R() {
    }
}
