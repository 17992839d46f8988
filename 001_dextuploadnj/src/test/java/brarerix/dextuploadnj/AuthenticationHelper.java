package brarerix.dextuploadnj;

/**
 * Test helper: a test begins behind the licence check through its own call, as ../shared/JOBS.md asks.
 * No licence file, evaluation file or key is written.
 */
public final class AuthenticationHelper {
    public static void authenticateForTest() {
        AuthenticationComponent.setAuthenticationResult(AuthenticationResult.Ok);
    }
}
