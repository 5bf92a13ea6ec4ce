/*
 * Save of a period outline (bd_periodoutline / save, PeriodSaveOp): the job, and the refusals to drop
 * a referenced period or to change the year of referenced periods.
 */
package kd.fi.bd.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import host.RunnerTest;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.util.PeriodUtil;

class PeriodSaveOpTest extends RunnerTest {
    /** Saves outline 300 of period type 7 for the year with monthly rows 1..12 except the skipped ones. */
    private static OperationResult save(int year, Integer... skip) {
        // Every row is dated in 2024 whatever year is passed. The list prints as a JSON array,
        // since each element is a JSON object.
        List<String> rows = new ArrayList<>();
        for (int n = 1; n <= 12; n++) {
            if (!Arrays.asList(skip).contains(n)) {
                rows.add(String.format("{'periodnumber':%d,'periodname':'%d期','begindate':'2024-%02d-01'}", n, n, n));
            }
        }
        return op("{'op':'save','entity':'bd_periodoutline','data':[{'id':300,'group':7,'periodyear':" + year
                + ",'period_entry':" + rows + "}]}");
    }

    private static int periods() {
        // Counts every stored bd_period, whatever its outline.
        return QueryServiceHelper.query("bd_period", "id", null).size();
    }

    @Test
    void savesOutlineAndItsPeriods() {
        seed("{'bd_periodtype':[{'id':7,'generatetype':'1'}]}");
        assertTrue(save(2024).isSuccess());
        // The year is read back from periodyear1.
        assertEquals(2024, load("bd_periodoutline", 300).getInt("periodyear1"));
        assertEquals(12, periods());
        // The period's id is derived with PeriodUtil.getPkId, so the test can load it directly;
        // its number is year then two-digit month.
        DynamicObject march = load("bd_period", PeriodUtil.getPkId(7, 2024, 3, false));
        assertEquals("202403", march.getString("number"));
        assertEquals("3期", march.getString("name"));
        assertEquals(300L, march.getLong("periodoutline"));
    }

    @Test
    void refusesToDropOrMoveReferencedPeriods() {
        // The voucher refers to the March period through that derived id.
        seed("{'bd_periodtype':[{'id':7,'generatetype':'1'}],'gl_voucher':[{'id':1,'period':"
                + PeriodUtil.getPkId(7, 2024, 3, false) + "}]}");
        save(2024);
        // Dropping the unreferenced period 12 succeeds and leaves 11 periods.
        assertTrue(save(2024, 12).isSuccess());
        assertEquals(11, periods());
        // Dropping period 3 is refused, because the voucher refers to it.
        assertEquals("[无法从期间明细分录中删除“3期”期，3期已被gl_voucher引用。]", save(2024, 3, 12).getMessages().toString());
        // Changing the year is refused too, and the period count stays at 11.
        assertEquals("[会计年度“2024”年，已被期间“gl_voucher”引用，无法修改。]",
                save(2025, 12).getMessages().toString());
        assertEquals(11, periods());
    }
}
