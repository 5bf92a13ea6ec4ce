/*
 * When the operation's transaction begins, collects the source-account value of every selected
 * record and sends them all in one remote business-service call, together with a fixed trigger
 * number. The values go as a single bracketed list of single-quoted strings. Before that, the
 * source-account field is added to the loaded properties so each entity carries it.
 */
package kd.fi.bd.opplugin.accountmigrate;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeSaveAuditLogArg;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 科目映射重发isc
 ***/
public class AccountMigrateResyncOp  extends AbstractOperationServicePlugIn {
    private static final String EAS_ID ="easid";
    private static final String SRC_ACCOUNT ="srcaccount";
    private static final String ISC_CLOUD_ID="isc";
    private static final String ISC_APP_ID="iscb";
    private static final String SERVICE_NAME ="ISCDataCopyService";
    private static final String METHOD_NAME ="syncExecute";
    private static final String TRIGGER_NUMBER="KD_InitAccountMidById(EAS-IERP)";
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Adds the field to the set loaded for the operation, so that getString on it in
        // beginOperationTransaction reads a loaded value.
        e.getFieldKeys().add(SRC_ACCOUNT);
    }
    @Override
    public void beforeSaveAuditLog(BeforeSaveAuditLogArg e) {
        super.beforeSaveAuditLog(e);
    }
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // Example: two entities holding 101 and 202 give "['101','202']". No entities give "[]".
        // The values are quoted as they are, without escaping.
        String srcAccountIds = Arrays.stream(e.getDataEntities())
                .map(dyn->"'"+ dyn.getString(SRC_ACCOUNT) +"'")
                .collect(Collectors.joining(",","[","]"));
        Map<String,Object> params =new HashMap<>();
        params.put(EAS_ID,srcAccountIds);
        // Makes one call for the whole batch, passing the trigger number and the parameter map as
        // the two arguments. The returned object is only printed.
        Object result= DispatchServiceHelper.invokeBizService(ISC_CLOUD_ID,ISC_APP_ID,SERVICE_NAME,
                METHOD_NAME,TRIGGER_NUMBER,params);
        System.out.println("isc result:"+result);
    }
}
