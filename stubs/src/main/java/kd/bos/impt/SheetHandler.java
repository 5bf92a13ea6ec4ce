/* Stand-in for the platform's sheet handler: receives the first sheet's rows, 1-based, as cell texts. */
package kd.bos.impt;

import java.util.List;

public abstract class SheetHandler {
    public abstract void handleRow(int rowNum, List<String> cells);
}
