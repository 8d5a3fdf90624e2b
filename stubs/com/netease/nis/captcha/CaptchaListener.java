// Stand-in for the NetEase Yidun captcha SDK: what the captcha tells its caller.
package com.netease.nis.captcha;

public interface CaptchaListener {
  void onCaptchaShow();

  void onValidate(String result, String validate, String msg, String captchaType, String errorValidate);

  void onClose(Captcha.CloseType closeType);

  void onError(int code, String msg);
}
