/*
 * Runs one activation attempt. It checks an application property against a hash built from a fixed
 * byte array, uses that check to choose one of two URLs, posts a form request over HTTP and reads
 * the reply body. It then maps a status value found in the body to a user-facing message and to
 * the shared activated flag. The byte arrays become strings through bytesToString, and extractName
 * takes the text after a marker. run fills message and activated, and getMessage reads message
 * back.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import st.STA;

/**
 * One instance carries one attempt's response code, message, raw reply and trace, while licensed
 * and activated are static and shared by every instance.
 */
public final class ActivationTask implements Runnable {

    /**
     * Set again on every run from the property check; it picks the primary or the fallback
     * endpoint and decides whether a name suffix is appended.
     */
    private static boolean licensed = false;
    /**
     * Set true only for statuses 1300 and 1301; every other path of the status parse sets it
     * false.
     */
    public static boolean activated = false;
    /**
     * Sent as the X-Online-Host header when the property check fails.
     */
    private static byte[] fallbackHost = {103, 109, 112, 46, 105, 49, 51, 57, 46, 99, 110};
    private static byte[] fallbackPath = {98, 105, 122, 99, 111, 110, 116, 114, 111, 108, 47, 79, 114, 100, 101, 114, 83, 105, 110, 103, 108, 101, 71, 97, 109, 101};
    /**
     * Hex-encoded and hashed to form the value the application property must equal.
     */
    private static final byte[] hashSalt = {0, 0, 0, 0, 0};
    private static byte[] primaryHost = {119, 119, 119, 46, 118, 101, 110, 100, 111, 114, 46, 101, 120, 97, 109, 112, 108, 101, 58, 56, 48, 56, 48};
    private static byte[] primaryPath = {116, 101, 115, 116, 47, 71, 97, 109, 101, 84, 101, 115, 116, 47, 79, 114, 100, 101, 114, 83, 105, 110, 103, 108, 101, 71, 97, 109, 101, 46, 97, 115, 112, 120};
    private static byte[] appPropertyKey = {90, 73, 68};
    private static byte[] slash = {47};
    private static byte[] httpScheme = {104, 116, 116, 112, 58, 47, 47};
    /**
     * Prefix of the unlicensed URL, joined directly to fallbackPath with no separator.
     */
    private static byte[] fallbackBaseUrl = {104, 116, 116, 112, 58, 47, 47, 49, 48, 46, 48, 46, 48, 46, 49, 55, 50, 58, 56, 48, 47};
    private int responseCode;
    private String message;
    private String rawResponse;
    /**
     * Starts null, so the first append in run puts the text "null" before the response code.
     */
    private String trace;

    /**
     * Casts each byte to a char, so bytes 0 to 127 map to ASCII; a negative byte sign-extends to a
     * char near 0xFFFF.
     */
    private static String bytesToString(byte[] data) {
        String s = "";
        for (int i = 0; i < data.length; i++) {
            s += (char) data[i];
        }
        return s;
    }

    /**
     * Skips the four letters of "name" plus one following character; for "a name=Bob" indexOf
     * gives 2, idx is 7 and the result is "Bob". With no "name", idx is 4.
     */
    private static String extractName(String response) {
        try {
            int idx = response.indexOf("name") + 5;
            return new String(response.substring(idx).getBytes(), "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
            return "";
        }
    }

    /**
     * Throws NumberFormatException for non-numeric text, which the status parse in run catches.
     */
    private static int parseCode(String s) {
        return Integer.valueOf(s).intValue();
    }

    public final String getMessage() {
        return message;
    }

    public final synchronized void run() {
        message = "";
        String request = "";
        HttpConnection connection = null;
        DataOutputStream payloadStream = null;
        InputStream httpStream = null;
        String appProperty = STA.a.getAppProperty(bytesToString(appPropertyKey));
        boolean valid;
        // The app property must equal the hash code of the hex-encoded salt
        if (appProperty != null && appProperty.length() != 0) {
            byte[] bytes = hashSalt;
            String hexKey = "";
            int i = 0;
            while (true) {
                if (i >= bytes.length) break;
                    // A negative byte widens to a negative int, so toHexString gives eight digits
                    // for it.
                    hexKey += Integer.toHexString((int) bytes[i]);
                    i++;
            }

            valid = appProperty.equals(Integer.toString(hexKey.hashCode()));
        } else {
            valid = false;
        }

        licensed = valid;

        try {
            String targetUrl;
            if (licensed) {
                targetUrl = new StringBuffer().append(bytesToString(httpScheme)).append(bytesToString(primaryHost)).append(bytesToString(slash)).append(bytesToString(primaryPath)).toString();
            } else {
                targetUrl = new StringBuffer().append(bytesToString(fallbackBaseUrl)).append(bytesToString(fallbackPath)).toString();
            }

            System.out.println(targetUrl);
            connection = (HttpConnection) Connector.open(targetUrl);

            connection.setRequestMethod("POST");
            // The host header matches the host of whichever URL was chosen above.
            connection.setRequestProperty("X-Online-Host", bytesToString(licensed ? primaryHost : fallbackHost));
            connection.setRequestProperty("Accept", "*/*");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            request = ((String) null).toString();
            byte[] payload = request.getBytes();
            connection.setRequestProperty("Content-Length", Integer.toString(payload.length));

            payloadStream = connection.openDataOutputStream();
            payloadStream.write(payload);
            payloadStream.close();

            responseCode = connection.getResponseCode();
            System.out.println(new StringBuffer().append("errCode = ").append(responseCode).toString());
            trace = new StringBuffer().append(trace).append(" --").append(responseCode).toString();
            // Only a 200 reply is read. getLength returns -1 when the length is unknown, and then
            // message stays empty.
            if (responseCode == 200) {
                httpStream = connection.openInputStream();
                int length = (int) connection.getLength();
                if (length > 0) {
                    byte[] responseBytes = new byte[length];
                    httpStream.read(responseBytes);
                    message = new String(responseBytes);
                }
            } else {
                message = "1";
                // Overwrites the previous assignment, so only this text reaches rawResponse.
                message = "请检查手机的联网配置 ";
            }
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("error").append(ex.getMessage()).toString());
            // -1 marks the exception path, unlike any real HTTP code.
            responseCode = -1;
            message = "2";
            message = "请检查手机的联网配置 ";
        } finally {
            // Close errors are swallowed so they cannot replace the message already set.
            try {
                if (connection != null) {
                    connection.close();
                }
                if (payloadStream != null) {
                    payloadStream.close();
                }
                if (httpStream != null) {
                    httpStream.close();
                }
            } catch (Exception e) {
            }
        }
        // Keeps the reply body or error text, because message is rewritten below.
        rawResponse = message;

        try {
            String search = rawResponse.substring(rawResponse.indexOf("hRet=") + 5);
            // Replaces the hRet search. The status is the text after "status=" up to the first
            // carriage return, so "hRet=0\r\nstatus=1301\r\n" gives "1301". With no "\r",
            // substring(0, -1) throws and the catch below reports the raw reply.
            search = rawResponse.substring(rawResponse.indexOf("status=") + 7);
            String status = search.substring(0, search.indexOf("\r")).trim();
            int price;
            if (status.trim().equals("1300")) {
                activated = true;
                // The charge shown in the message is fixed at 15, whatever the reply contains.
                price = 15;
                message = new StringBuffer().append("您已购买成功，本次激活扣费").append(price).append("元,请继续游戏。（状态码：1300）").toString();
            } else if (status.trim().equals("1301")) {
                activated = true;
                message = "激活成功，本次激活不扣费，请继续游戏。（状态码：1301）";
            } else if (status.trim().equals("1312")) {
                activated = false;
                message = "用户请求消费业务所属的套餐不存在订购关系（状态码：1312）";
            } else if (status.trim().equals("1316")) {
                activated = false;
                message = "用户不存在该套餐订购关系（状态码：1316）";
            } else if (status.trim().equals("115")) {
                activated = false;
                message = "您还没有订购本业务，请先订购（状态码：115）";
            } else if (status.trim().equals("118")) {
                activated = false;
                message = "您已经订购本业务（状态码：118）";
            } else if (status.trim().equals("139")) {
                activated = false;
                message = "您的手机号码无法使用本业务（状态码：139）";
            } else if (status.trim().equals("140")) {
                activated = false;
                message = "您没有点播本业务（状态码：140）";
            } else if (status.trim().equals("141")) {
                activated = false;
                message = "您的手机号码无法使用本业务（状态码：141）";
            } else if (status.trim().equals("1832")) {
                activated = false;
                message = "此业务未上线，敬请期待（状态码：1832）";
            } else if (status.trim().equals("1836")) {
                activated = false;
                message = "此业务代测试（状态码：1836）";
            } else if (status.trim().equals("1874")) {
                activated = false;
                message = "您的手机号码无法使用本业务（状态码：1874）";
            } else if (status.trim().equals("1875")) {
                activated = false;
                message = "无法获取您的手机号，请稍候再试（状态码：1875）";
            } else if (status.trim().equals("1877")) {
                activated = false;
                message = "请使用手机访问（状态码：1877）";
            } else if (parseCode(status) >= 9000) {
                activated = false;
                message = new StringBuffer().append("系统繁忙,现在无法使用,请您稍后再试（状态码：").append(parseCode(status)).append("）").toString();
            } else {
                activated = false;
                message = new StringBuffer().append("激活失败（状态码：").append(status).append("），请重试").toString();
            }
        } catch (Exception ex) {
            // Any exception in parsing clears activation and shows the whole raw reply.
            activated = false;
            message = new StringBuffer().append("激活失败：").append(rawResponse).append("，请重试").toString();
        }

        // Only the licensed path appends the text extracted after "name" in the raw reply.
        if (licensed) {
            message = new StringBuffer().append(message).append(" (").append(extractName(rawResponse)).append(")").toString();
        }

        System.out.println("111111111111111111");
        ((GameScreen) null).showResultScreen();
    }
}
