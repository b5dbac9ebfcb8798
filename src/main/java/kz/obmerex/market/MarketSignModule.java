/*
 * Handles JSON signing requests that the host module layer passes in as strings. process parses
 * the request, picks a branch from its "type" field and returns the reply as a JSON string
 * carrying an "errorCode". The "xml" and "text" branches show the main dialog so the user can pick
 * a key entry and type a password, then pass the request's "data" field to SignUtil. A failed
 * attempt shows an error dialog and goes back to the main dialog unless the user cancels there.
 * "version" replies with the constant below, and a missing or unrecognised type gets "UNKNOWN
 * TYPE".
 */
package kz.obmerex.market;

import java.io.UnsupportedEncodingException;
import java.util.Base64;

import kz.obmerex.market.exceptions.MarketSignException;
import kz.obmerex.market.gui.GUIFabric;
import kz.obmerex.market.gui.GUITools;
import kz.obmerex.market.gui.MainDialog;
import kz.obmerex.market.gui.MessageDialog;
import kz.obmerex.market.osgi.BundleLog;
import kz.obmerex.market.util.SignUtil;
import kz.gov.pki.osgi.layer.api.ModuleService;

import org.json.JSONException;
import org.json.JSONObject;

public class MarketSignModule implements ModuleService {

    /**
     * Sent back by the "version" request as {"result":{"version":"1.0.0"},"errorCode":"NONE"}.
     */
    private static final String version = "1.0.0";

    /**
     * Sets the file.encoding system property for the whole JVM, not only for this module.
     */
    public MarketSignModule() {
        System.setProperty("file.encoding", "UTF-8");
    }


    @Override
    public String process(String request, String context) {
        String utf8String;
        try {
            // Encodes and decodes with the same charset; if the charset cannot be found, the
            // request is used as it came.
            utf8String = new String(request.getBytes("UTF-8"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            log("encoding to UTF8 error", e);
            utf8String = request;
        }
        JSONObject requestJson = new JSONObject(utf8String);
        // A missing "type" becomes "unknown", which gets the same reply as a value with no case,
        // e.g. {"type":"pdf"} gives {"errorCode":"UNKNOWN TYPE",...}.
        String type = requestJson.optString("type", "unknown");
        log("type is : " + type);

        JSONObject responseJson;
        switch (type) {
            case "xml":
                responseJson = signXml(requestJson);
                break;
            case "text":
                responseJson = signText(requestJson);
                break;
            case "version":
                JSONObject vers = new JSONObject();
                vers.put("version", version);
                responseJson = new JSONObject();
                responseJson.put("result", vers);
                responseJson.put("errorCode", "NONE");
                break;
            case "unknown":
            default:
                responseJson = new JSONObject();
                responseJson.put("errorCode", "UNKNOWN TYPE");
                responseJson.put("errorMessage", " Неизвестный тип ");
                break;
        }
        return responseJson.toString();
    }


    /**
     * Repeats until a signature is made or the user cancels. Each pass starts a new response
     * object, so nothing from a failed pass is left in the reply. Any main-dialog status other
     * than OK ends with errorCode CANCEL.
     */
    private JSONObject signXml(JSONObject requestJson) {
        MainDialog mainDialog = GUIFabric.getMainDialog();
        JSONObject responseJson;
        while (true) {
            responseJson = new JSONObject();
            mainDialog.setVisible(true);
            if (!mainDialog.getResultStatus().equals(MainDialog.ResultStatus.OK)) {
                responseJson.put("errorCode", "CANCEL");
                break;
            }
            try {
                // The chosen entry and password come from the dialog just closed; the last two
                // arguments are passed as null. A missing "data" throws JSONException, which the
                // generic catch below handles.
                responseJson.put("result", SignUtil.signXml(requestJson.getString("data"), mainDialog.getSelectedEntry(), mainDialog.getPassword(), null, null));
                responseJson.put("errorCode", "NONE");
                break;
            } catch (MarketSignException e) {
                BundleLog.LOG.error("ON SIGN XML ERROR", e);
                MessageDialog messageDialog = GUIFabric.getErrorMessageDialog();
                // The message key is the name of the exception's type enum. If the resource bundle
                // has no such key, getString throws MissingResourceException out of this catch
                // block.
                messageDialog.showMessage(GUITools.getResourceBundle().getString(e.getExceptionTypes().name()));
                // Any status other than CANCEL shows the main dialog again for another try.
                if (!messageDialog.getResultStatus().equals(MainDialog.ResultStatus.CANCEL)) continue;
                responseJson.put("errorCode", "CANCEL");
                break;
            } catch (Exception e) {
                BundleLog.LOG.error("ON SIGN XML ERROR ", e);
                MessageDialog messageDialog = GUIFabric.getErrorMessageDialog();
                messageDialog.showMessage(GUITools.getResourceBundle().getString("error_message.bad_request"));
                if (!messageDialog.getResultStatus().equals(MainDialog.ResultStatus.CANCEL)) continue;
                responseJson.put("errorCode", "CANCEL");
                break;
            }
        }
        return responseJson;

    }


    /**
     * Works like signXml but makes a CAdES signature over the UTF-8 bytes of "data". Only
     * encoding, JSON and MarketSignException failures are caught here; any other runtime exception
     * leaves the method.
     */
    private JSONObject signText(JSONObject requestJson) {
        MainDialog mainDialog = GUIFabric.getMainDialog();
        JSONObject responseJson;
        while (true) {
            responseJson = new JSONObject();
            mainDialog.setVisible(true);
            if (!mainDialog.getResultStatus().equals(MainDialog.ResultStatus.OK)) {
                responseJson.put("errorCode", "CANCEL");
                break;
            }
            try {
                // When these keys are missing or unreadable as booleans, attach falls back to
                // false and has_timestamp to true.
                Boolean attach = requestJson.optBoolean("attach", false);
                Boolean hasTimestamp = requestJson.optBoolean("has_timestamp", true);
                // The text is sent as Base64 of its UTF-8 bytes, e.g. "abc" becomes "YWJj".
                String base64data = Base64.getEncoder().encodeToString(requestJson.getString("data").getBytes("UTF-8"));
                responseJson.put("result", SignUtil.createCAdES(base64data, mainDialog.getSelectedEntry(), mainDialog.getPassword(), attach, hasTimestamp));
                responseJson.put("errorCode", "NONE");
                break;
            } catch (UnsupportedEncodingException | JSONException e) {
                BundleLog.LOG.error("ON ENCODEING TO UTF-8", e);
                MessageDialog messageDialog = GUIFabric.getErrorMessageDialog();
                messageDialog.showMessage(GUITools.getResourceBundle().getString("error_message.bad_request"));
                if (!messageDialog.getResultStatus().equals(MainDialog.ResultStatus.CANCEL)) continue;
                responseJson.put("errorCode", "CANCEL");
                break;
            } catch (MarketSignException e) {
                BundleLog.LOG.error("ON SIGN TEXT ERROR", e);
                MessageDialog messageDialog = GUIFabric.getErrorMessageDialog();
                messageDialog.showMessage(GUITools.getResourceBundle().getString(e.getExceptionTypes().name()));
                if (!messageDialog.getResultStatus().equals(MainDialog.ResultStatus.CANCEL)) continue;
                responseJson.put("errorCode", "CANCEL");
                break;
            }
        }

        return responseJson;
    }

    /**
     * Builds the same reply as the "version" case in process.
     */
    private JSONObject getVersion() {
        JSONObject vers = new JSONObject();
        vers.put("version", version);
        JSONObject responseJSON = new JSONObject();
        responseJSON.put("result", vers);
        responseJSON.put("errorCode", "NONE");
        return responseJSON;
    }


    /**
     * Messages that come with a cause are logged at error level.
     */
    private void log(String value, Throwable e) {
        BundleLog.LOG.error(value, e);

    }

    /**
     * Messages without a cause are logged at info level.
     */
    private void log(String value) {
        BundleLog.LOG.info(value);
    }
}
