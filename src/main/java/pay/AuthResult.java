/*
 * Splits an Alipay auth result into its status and the result_code and auth_code fields. All
 * parsing happens in the constructor; the getters return what it stored.
 */
package pay;

import java.util.Map;

/**
 * Reads an Alipay auth result map: resultStatus, and result_code / auth_code from the
 * "&"-separated result, with their quotes removed when removeBrackets is set.
 */
public class AuthResult {
    private String resultStatus;
    private String resultCode;
    private String authCode;

    public AuthResult(Map<String, String> rawResult, boolean removeBrackets) {
        resultStatus = rawResult.get("resultStatus");
        String result = rawResult.get("result");
        // Without a result entry, resultCode and authCode stay null.
        if (result == null)
            return;
        // A repeated key overwrites the earlier value, so the last one wins.
        for (String pair : result.split("&")) {
            if (pair.startsWith("result_code=")) {
                resultCode = value(pair, removeBrackets);
            } else if (pair.startsWith("auth_code=")) {
                authCode = value(pair, removeBrackets);
            }
        }
    }

    private String value(String pair, boolean removeBrackets) {
        // Everything after the first '=' is kept; for example result_code="200" gives "200" with
        // its quotes.
        String v = pair.substring(pair.indexOf('=') + 1);
        // The length check keeps a lone quote character from being cut to an invalid substring
        // range. With it, "\"200\"" becomes 200, while "\"" stays as it is.
        if (removeBrackets && v.startsWith("\"") && v.endsWith("\"") && v.length() > 1) {
            v = v.substring(1, v.length() - 1);
        }
        return v;
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResultCode() {
        return resultCode;
    }

    public String getAuthCode() {
        return authCode;
    }
}
