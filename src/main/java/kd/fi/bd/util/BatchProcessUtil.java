/* TODO(owner): placeholder until its job is written. */
package kd.fi.bd.util;

import java.util.*;
import java.util.function.Function;

import kd.bos.algo.DataSet;

public class BatchProcessUtil {
    public static DataSet batchQueryDataSet(Collection<Long> ids, Function<List<Long>, DataSet> query) { return new DataSet(new ArrayList<>()); }
}
