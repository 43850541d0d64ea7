/*
 * The auto-OTP script of the Mellalix gateway stand-in (stubs.mellalix.MellalixGateway serves it as auto_otp_js_url):
 * the functions the kit's process-payment screen calls on the stand-in's bank OTP page, each answering through the
 * screen's PwePayStatus bridge.
 */
(function () {
    var app = window.PwePayStatus;

    function otpField() {
        return document.querySelector('input[autocomplete="one-time-code"]');
    }

    function submitField() {
        return document.querySelector('form button[type="submit"]');
    }

    window.pwe_check_for_otp_field = function (paymentOption, bankCode, extraData) {
        app.pweApproveOtpStep2(otpField() ? 1 : 0);
    };

    window.pwe_fill_otp = function (otp) {
        var field = otpField();
        if (field) {
            field.value = otp;
        }
        app.pweApproveOtpStep3(field !== null && field.value === otp);
    };

    window.pwe_find_submit_field = function () {
        app.pweApproveOtpStep4(submitField() !== null);
    };

    window.pwe_check_otp_exists_in_field = function () {
        var field = otpField();
        app.pweOtpExistsSign(field !== null && field.value !== '');
    };

    window.pwe_submit_otp = function (currentStep) {
        var button = submitField();
        if (button) {
            button.click();
        }
        app.pweApproveOtpStep5(button !== null, 'completed');
    };

    app.pweSrptLoaded();
})();
