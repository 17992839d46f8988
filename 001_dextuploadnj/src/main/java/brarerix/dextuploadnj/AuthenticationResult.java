/*
 * Defines six license authentication outcomes, visible only inside this package.
 */
package brarerix.dextuploadnj;

enum AuthenticationResult {
    NotAuthenticated,
    Error,
    AvailableEvaluation,
    ExpiredEvaluation,
    Fail,
    Ok
}
