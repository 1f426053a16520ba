package kd.taxc.tcct.support;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import kd.runner.Runner;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/** Runs runner script lines on the sample data, as the README's start command does. */
public final class Scripts {

    public final Runner runner;
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

    public Scripts() {
        this(sampleData());
    }

    public Scripts(String data) {
        runner = new Runner(new PrintStream(bytes, true));
        runner.load(data);
    }

    public static String sampleData() {
        return read("stubs/runner/sample-data.json");
    }

    /** The first and last day of last month, the default period of the declaration pages. */
    public static String[] lastMonth() {
        java.util.Date start = DateUtils.getFirstDateOfMonth(DateUtils.addMonth(new java.util.Date(), -1));
        return new String[]{DateUtils.format(start), DateUtils.format(DateUtils.getLastDateOfMonth(start))};
    }

    public static String read(String path) {
        try {
            return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Plays the lines and returns what they printed. */
    public String play(String... lines) {
        bytes.reset();
        runner.play(Arrays.asList(lines));
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
}
