/* Stand-in for the platform's import log of one file: messages by row, success and failure counts. */
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

public class ImportLogger {
    private final List<String> messages = new ArrayList<>();
    private int success;
    private int failed;

    public void log(Integer rowNum, String message) {
        messages.add("row " + rowNum + ": " + message);
    }

    public void log(Integer rowNum, Throwable error) {
        log(rowNum, String.valueOf(error));
    }

    public int getFailed() {
        return failed;
    }

    public void setFailed(int failed) {
        this.failed = failed;
    }

    public int getSuccess() {
        return success;
    }

    public void setSuccess(int success) {
        this.success = success;
    }

    public List<String> getMessages() {
        return messages;
    }

    @Override
    public String toString() {
        return "success=" + success + " failed=" + failed + " messages=" + messages;
    }
}
