/*
 * Stand-in for the Node.js runtime module of nodejs-mobile-react-native, which needs a React
 * Native context and a phone's native libnode. Like the runtime, it copies the Node project into
 * the app's files directory and starts its main script there, returning before the script runs;
 * here the script runs in this machine's `node`, and the process ends when the JVM does.
 */
package com.janeasystems.rn_nodejs_mobile;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

public class RNNodeJsMobileModule {
    private static final String PROJECT = "nodejs-project";
    private final Context context;

    public RNNodeJsMobileModule(Context context) {
        this.context = context;
    }

    public void startNodeProject(String mainFileName) throws IOException {
        Path source = new File(System.getProperty("koma.nodeProject", "stubs/" + PROJECT)).toPath();
        Path target = new File(context.getFilesDir(), PROJECT).toPath();
        try (Stream<Path> files = Files.walk(source)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path copy = target.resolve(source.relativize(file).toString());
                if (Files.isDirectory(file)) Files.createDirectories(copy);
                else Files.copy(file, copy, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        Process node = new ProcessBuilder("node", mainFileName)
                .directory(target.toFile())
                .redirectErrorStream(true)
                .redirectOutput(new File(target.toFile(), "node.log"))
                .start();
        Runtime.getRuntime().addShutdownHook(new Thread(node::destroy));
    }
}
