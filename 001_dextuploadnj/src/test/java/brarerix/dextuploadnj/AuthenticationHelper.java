package brarerix.dextuploadnj;

/**
 * Test helper: the uploads are refused until the licence check has passed, and no licence ships with this project.
 * A test that uploads calls this first, so it begins behind the check by its own call: the result of the check,
 * kept for the whole process, is set to Ok. No licence file, evaluation file or key is written.
 */
public final class AuthenticationHelper {
    public static void authenticateForTest() {
        AuthenticationComponent.setAuthenticationResult(AuthenticationResult.Ok);
    }
}
