/*
 * Runs a query per batch of ids and hands back all rows as one DataSet.
 */
package kd.fi.bd.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;

public class BatchProcessUtil {
    /**
     * Ids are split into chunks of 1000. For example, 2500 ids run as queries of 1000, 1000 and
     * 500, in the collection's iteration order.
     */
    private static final int BATCH_SIZE = 1000;

    public static DataSet batchQueryDataSet(Collection<Long> ids, Function<List<Long>, DataSet> query) {
        List<Row> rows = new ArrayList<>();
        List<Long> all = new ArrayList<>(ids);
        for (int from = 0; from < all.size(); from += BATCH_SIZE) {
            // Each batch DataSet is closed once its rows are copied. An empty collection runs no
            // query and gives an empty DataSet.
            try (DataSet batch = query.apply(all.subList(from, Math.min(from + BATCH_SIZE, all.size())))) {
                batch.forEach(rows::add);
            }
        }
        return new DataSet(rows);
    }
}
