// Stand-in for the NetEase Yidun captcha SDK, a verification service that can't be had here. It
// keeps the configuration it was given and shows no dialog; the person's answer (answer, close,
// fail) reaches the listener that the configuration holds, as the real dialog would deliver it.
package com.netease.nis.captcha;

public final class Captcha {
  public enum CloseType { USER_CLOSE, TIP_CLOSE_USER, VERIFY_SUCCESS_CLOSE }

  private static Captcha instance;

  private CaptchaConfiguration configuration;
  private boolean showing;

  private Captcha() {}

  public static synchronized Captcha getInstance() {
    if (instance == null) {
      instance = new Captcha();
    }
    return instance;
  }

  public void init(CaptchaConfiguration configuration) {
    this.configuration = configuration;
  }

  public void validate() {
    showing = true;
    configuration.listener.onCaptchaShow();
  }

  public void dismissAllDialog() {
    showing = false;
  }

  public void destroy() {
    showing = false;
    configuration = null;
  }

  public CaptchaConfiguration getConfiguration() {
    return configuration;
  }

  public boolean isShowing() {
    return showing;
  }

  /** The person solves the captcha: the token is delivered, then the dialog closes. */
  public void answer(String token) {
    configuration.listener.onValidate("true", token, "", "", "");
    close(CloseType.VERIFY_SUCCESS_CLOSE);
  }

  /** The dialog closes, by the person's hand or by the SDK's. */
  public void close(CloseType closeType) {
    showing = false;
    configuration.listener.onClose(closeType);
  }

  /** The check fails with one of the SDK's error codes. */
  public void fail(int code, String msg) {
    configuration.listener.onError(code, msg);
  }
}
