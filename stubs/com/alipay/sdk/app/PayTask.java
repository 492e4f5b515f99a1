// Stand-in for the Alipay payment SDK's PayTask (not served; a payment service that cannot run
// here): payV2 answers that the order was left unpaid. Only a test's own call, setting `payment`,
// may make it answer paid.
package com.alipay.sdk.app;

import android.app.Activity;
import java.util.HashMap;
import java.util.Map;

public class PayTask {
    /** A test's own hook: given the order info, it returns true to have the payment answer paid. */
    public interface Payment {
        boolean pay(String orderInfo);
    }

    public static volatile Payment payment;

    public PayTask(Activity activity) {
    }

    /** The result as the caller reads it: "resultStatus" is "9000" when paid, "6001" otherwise. */
    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Payment answer = payment;
        // showLoading is ignored; the real PayTask shows a loading view for it.
        boolean paid = answer != null && answer.pay(orderInfo);
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", paid ? "9000" : "6001");
        return result;
    }
}
