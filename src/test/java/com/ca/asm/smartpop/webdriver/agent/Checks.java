package com.ca.asm.smartpop.webdriver.agent;

import com.ca.asm.smartpop.job.Monitor;
import com.ca.asm.smartpop.job.Result;
import com.ca.asm.webdriver.WebDriverMonitor;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.zip.DeflaterOutputStream;

import org.openqa.selenium.WebDriver;

/**
 * Runs a check in this process the way the program joins its parts: a monitor read from its JSON,
 * a ScriptWorker with the CLI's factories (htmlunit by default) behind a BrowserUp proxy.
 */
final class Checks {

    static final ObjectMapper MAPPER = new ObjectMapper();

    private Checks() {
    }

    /**
     * Steps as "command|target|value".
     */
    static String script(String... steps) {
        StringBuilder sb = new StringBuilder("<TestCase>");
        for (String step : steps) {
            String[] p = (step + "||").split("\\|", -1);
            sb.append(String.format("<selenese><command>%s</command><target>%s</target><value>%s</value></selenese>",
                    p[0], p[1], p[2]));
        }
        return sb.append("</TestCase>").toString();
    }

    /**
     * The script zlib-deflated, then Base64-encoded, as the monitor's "post" holds it.
     */
    static String post(String script) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(out)) {
            z.write(script.getBytes(StandardCharsets.UTF_8));
        }
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    /**
     * fields: extra JSON fields of the monitor, e.g. "\"ua\":\"x\"," ; options: its options' JSON body.
     */
    static Monitor monitor(String script, String fields, String options) throws Exception {
        return MAPPER.readValue(String.format("{\"rid\":7,%s\"options\":{\"browser\":\"htmlunit\"%s},\"post\":\"%s\"}",
                fields, options.isEmpty() ? "" : "," + options, post(script)), Monitor.class);
    }

    static Result run(String script) throws Exception {
        return run(monitor(script, "", ""));
    }

    static Result run(Monitor monitor) throws Exception {
        return run(monitor, new BrowserUpFactoryImpl(true));
    }

    static Result run(Monitor monitor, BrowserUpFactory proxies) throws Exception {
        return run(monitor, proxies, 0);
    }

    @SuppressWarnings("unchecked")
    static Result run(Monitor monitor, BrowserUpFactory proxies, int quiescenceTime) throws Exception {
        Method get = WebDriverMonitor.class.getDeclaredMethod("get");
        get.setAccessible(true);
        Result result = new Result(0, "OK");
        new ScriptWorker(MAPPER, null, Files.createTempDirectory("check"), (ThreadLocal<WebDriver>) get.invoke(null),
                new WebDriverFactoryImpl(0), proxies, result, monitor, 5, quiescenceTime, "test").run();
        return result;
    }
}
