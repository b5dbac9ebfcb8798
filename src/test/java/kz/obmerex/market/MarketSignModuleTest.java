/*
 * Checks the JSON answers of MarketSignModule.process for requests that open no dialog: the
 * version request, and requests whose type is unknown or missing.
 */
package kz.obmerex.market;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class MarketSignModuleTest {

    private final MarketSignModule module = new MarketSignModule();

    @Test
    void answersItsVersion() {
        JSONObject answer = new JSONObject(module.process("{\"type\":\"version\"}", ""));
        assertEquals("1.0.0", answer.getJSONObject("result").getString("version"));
        assertEquals("NONE", answer.getString("errorCode"));
    }

    @Test
    void refusesAnUnknownOrMissingType() {
        // A type the module does not handle and an object with no type both give the same code,
        // and the message is compared exactly, including its surrounding spaces.
        for (String request : new String[]{"{\"type\":\"pdf\"}", "{}"}) {
            JSONObject answer = new JSONObject(module.process(request, ""));
            assertEquals("UNKNOWN TYPE", answer.getString("errorCode"));
            assertEquals(" Неизвестный тип ", answer.getString("errorMessage"));
        }
    }
}
