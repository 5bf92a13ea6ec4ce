/* Stand-in for the platform's message level. */
package kd.bos.entity.validate;

public enum ErrorLevel {
    Error, Warning, Info
}
