package renlera.java.parser;

import renlera.api.core.ArmrApp;
import renlera.java.InvalidArmrAppException;
import renlera.java.InvalidArmrSyntaxError;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Reads the apps of a list of rules files (.armr, UTF-8), in the order of the list.
 * <p/>
 * A file with a syntax error or an invalid app contributes no app: readApps() throws for it, and
 * the next call goes on with the following files and returns the apps of all the files read
 * without error.
 */
public final class FileArmrAppReader {

    private final List<File> files;

    /**
     * Index of the next file to read; a file is counted as read before it is parsed, so a file
     * that fails is not read again.
     */
    private int nextFile;

    private final List<ArmrApp> apps = new ArrayList<ArmrApp>();

    public FileArmrAppReader(List<File> files) {
        this.files = files;
    }

    /**
     * @throws InvalidArmrSyntaxError if a file does not follow the syntax
     * @throws InvalidArmrAppException if an app of a file is incomplete or inconsistent
     * @throws IOException if a file cannot be read
     */
    public Collection<ArmrApp> readApps() throws InvalidArmrAppException, IOException {
        while (nextFile < files.size()) {
            File file = files.get(nextFile++);
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
            try {
                apps.addAll(new ArmrAppParser(file.getPath()).parse(reader));
            } finally {
                reader.close();
            }
        }
        return new ArrayList<ArmrApp>(apps);
    }
}
