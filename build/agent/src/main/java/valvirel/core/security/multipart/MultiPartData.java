package valvirel.core.security.multipart;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The state of a multipart/form-data body read line by line: the part being read and, right after
 * the line that completed it, the form field value or the file name that is ready to be checked.
 */
public class MultiPartData {

    enum State { PREAMBLE, HEADERS, BODY }

    State state = State.PREAMBLE;
    String boundary;
    String name;
    String filename;
    final StringBuilder body = new StringBuilder();

    private String readyName;
    private boolean paramReady;
    private boolean fileReady;
    private final List<String> paramValues = new ArrayList<String>();

    /**
     * @return true right after a line completed a form field or the headers of a file part
     */
    public boolean isParamOrFileType() {
        return paramReady || fileReady;
    }

    /**
     * @return true right after a line completed the headers of a file part
     */
    public boolean isFileType() {
        return fileReady;
    }

    /**
     * @return the name of the part that is ready to be checked, or else of the part being read
     */
    public String getName() {
        return (paramReady || fileReady) ? readyName : name;
    }

    public String getFilename() {
        return filename;
    }

    /**
     * @return the value of the form field that was just completed (none for a file part)
     */
    public List<String> getParamValues() {
        return paramReady ? paramValues : Collections.<String>emptyList();
    }

    void clearReady() {
        paramReady = false;
        fileReady = false;
        paramValues.clear();
    }

    void paramCompleted(String value) {
        paramValues.add(value);
        readyName = name;
        paramReady = true;
    }

    void fileHeadersCompleted() {
        readyName = name;
        fileReady = true;
    }

    void startPart() {
        state = State.HEADERS;
        name = null;
        filename = null;
        body.setLength(0);
    }
}
