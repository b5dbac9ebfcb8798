package kz.gov.pki.osgi.layer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import kz.gov.pki.osgi.layer.api.ModuleService;
import kz.obmerex.market.MarketSignModule;

/**
 * Stand-in for NCALayer, the host program that loads the module: it reads one JSON request a line from
 * standard input, hands it to the module and prints each answer.
 */
public class NCALayer {

    public static void main(String[] args) throws IOException {
        ModuleService module = new MarketSignModule();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        PrintStream out = new PrintStream(System.out, true, StandardCharsets.UTF_8);
        String line;
        while ((line = in.readLine()) != null) {
            if (!line.isBlank()) {
                out.println(module.process(line, ""));
            }
        }
        System.exit(0);
    }
}
