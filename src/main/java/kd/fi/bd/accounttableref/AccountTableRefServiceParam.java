/* TODO(owner): placeholder until its job is written. */
package kd.fi.bd.accounttableref;

public class AccountTableRefServiceParam {
}
