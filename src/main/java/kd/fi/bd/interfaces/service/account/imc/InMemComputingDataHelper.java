/*
 * Tells the in-memory computing service (another application) that the accounts of an account
 * table changed, so it refreshes the data it holds for that table.
 */
package kd.fi.bd.interfaces.service.account.imc;

import kd.bos.servicehelper.DispatchServiceHelper;

public class InMemComputingDataHelper {
    private static final String CLOUD_ID = "fi";
    private static final String APP_ID = "imc";
    private static final String SERVICE_NAME = "InMemComputingDataService";
    private static final String METHOD_NAME = "fireAccDataChange";

    public static void fireAccDataChange(Long accountTableId) {
        DispatchServiceHelper.invokeBizService(CLOUD_ID, APP_ID, SERVICE_NAME, METHOD_NAME, accountTableId);
    }
}
