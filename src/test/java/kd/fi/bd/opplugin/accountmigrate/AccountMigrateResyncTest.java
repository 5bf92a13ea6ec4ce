/*
 * Resync of account mappings (bd_accountmigrate / resync): one integration call for the batch.
 */
package kd.fi.bd.opplugin.accountmigrate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import host.RunnerTest;
import kd.bos.servicehelper.DispatchServiceHelper;

class AccountMigrateResyncTest extends RunnerTest {
    @Test
    void resyncSendsAllSourceAccountsInOneCall() {
        seed("{'bd_accountmigrate':[{'id':1,'srcaccount':'101'},{'id':2,'srcaccount':'202'}]}");
        op("{'op':'resync','entity':'bd_accountmigrate','ids':[1,2]}");
        // Both srcaccount values go in one call, each in single quotes and comma-joined inside
        // brackets under easid, so 101 and 202 give ['101','202'].
        assertEquals("[isc/iscb/ISCDataCopyService.syncExecute[KD_InitAccountMidById(EAS-IERP), {\"easid\":\"['101','202']\"}]]",
                DispatchServiceHelper.CALLS.toString());
    }
}
