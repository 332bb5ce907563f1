package com.draritra.ssh;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;

/**
 * Runs an example program's main as a user starts it, with the test server's login, and returns
 * what it logged to the console.
 */
public final class ExampleRun {

    private ExampleRun() {
    }

    public static String run(Class<?> example, String... args) throws Exception {
        String[] login = { "-u", TestServer.USER, "-p", TestServer.PASSWORD, "-h", TestServer.HOST, "-P",
                String.valueOf(TestServer.PORT) };
        String[] all = new String[login.length + args.length];
        System.arraycopy(login, 0, all, 0, login.length);
        System.arraycopy(args, 0, all, login.length, args.length);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream saved = System.err;
        System.setErr(new PrintStream(out, true, "UTF-8"));
        try {
            Method main = example.getMethod("main", String[].class);
            main.invoke(null, (Object) all);
        } finally {
            System.setErr(saved);
        }
        return out.toString("UTF-8");
    }
}
