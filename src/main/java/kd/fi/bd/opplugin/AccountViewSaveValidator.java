/* TODO(owner): placeholder until its job is written. */
package kd.fi.bd.opplugin;

import kd.bos.entity.validate.AbstractValidator;

public class AccountViewSaveValidator extends AbstractValidator {
    @Override
    public void validate() { }
}
