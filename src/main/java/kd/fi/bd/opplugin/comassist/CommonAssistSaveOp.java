/*
 * A save operation that adds the common dimension save validator, which checks value source,
 * number and name.
 */
package kd.fi.bd.opplugin.comassist;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

public class CommonAssistSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new CommonAssistSaveValidator());
    }
}
