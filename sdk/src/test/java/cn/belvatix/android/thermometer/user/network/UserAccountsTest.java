/*
 * Creates an account through UserRestServerImpl against BackendStub, then checks how requests are
 * signed. createUser goes out with no authorization header. Once AuthorizationManager holds the
 * user id and password digest, login carries date and Belvatix-V1 authorization headers and is
 * accepted; with a different digest stored, the backend answers 403 with the signature-mismatch
 * text. setUp starts the backend and clears any stored session, tearDown stops it, and Result
 * collects each callback.
 */
package cn.belvatix.android.thermometer.user.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import cn.belvatix.android.thermometer.network.R;
import cn.belvatix.android.thermometer.network.basic.AuthorizationManager;
import cn.belvatix.android.thermometer.network.basic.ICallback;
import cn.belvatix.android.thermometer.network.basic.Response;
import cn.belvatix.android.thermometer.stubs.backend.BackendStub;
import cn.belvatix.be.auth.PasswordUtils;
import cn.belvatix.be.model.CreateUserResult;
import cn.belvatix.be.model.LoginRequest;
import cn.belvatix.be.model.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Accounts over REST: UserRestServerImpl through R2GeneratorImpl and the interceptors, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UserAccountsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final IUserRestServer server = new UserRestServerImpl();
    private BackendStub backend;

    @Before
    public void setUp() throws Exception {
        backend = BackendStub.start();
        AuthorizationManager.getInstance(context).clear(context);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void requestsSignedWithTheStoredSecretAreAcceptedAndOthersRefused() throws Exception {
        int userId = createUser(13800000003L, "secret-3").body.getUserId();
        // setUp cleared the session, so account creation is sent unsigned.
        assertNull(backend.lastRequest().headers.get("authorization"));

        // The session as CacheManager.saveSession stores it: user id and the password digest.
        AuthorizationManager.getInstance(context).setUserId(context, userId);
        AuthorizationManager.getInstance(context).setEncrypt(context, PasswordUtils.encryptPassword("secret-3"));
        assertTrue(login(13800000003L, "secret-3").response.isSuccessful());
        BackendStub.RecordedRequest signed = backend.lastRequest();
        assertNotNull(signed.headers.get("date"));
        // The header starts with the scheme and the stored user id; the text after the second
        // colon is not checked here.
        assertTrue(signed.headers.get("authorization").startsWith("Belvatix-V1:" + userId + ":"));
        assertEquals(200, signed.status);

        // Only the stored digest changes, and the login body still carries the right password
        // digest, so the refusal comes from the signature and not from the password check.
        AuthorizationManager.getInstance(context).setEncrypt(context, PasswordUtils.encryptPassword("not-the-secret"));
        Response refused = login(13800000003L, "secret-3").response;
        assertEquals(403, refused.getCode());
        assertEquals(context.getString(R.string.code_signature_not_match), refused.getMessage());
    }

    /**
     * The password is sent as its digest, the same value the session stores, and the nickname is
     * fixed.
     */
    private Result<CreateUserResult> createUser(long phoneNo, String password) throws Exception {
        User user = new User();
        user.setPhoneNo(phoneNo);
        user.setPassword(PasswordUtils.encryptPassword(password));
        user.setNickname("tester");
        Result<CreateUserResult> result = new Result<>();
        server.createUser(context, user, result);
        return result.await();
    }

    private Result<User> login(long phoneNo, String password) throws Exception {
        Result<User> result = new Result<>();
        server.login(context, new LoginRequest(phoneNo, PasswordUtils.encryptPassword(password)), result);
        return result.await();
    }

    /**
     * Collects one callback. Retrofit posts it to the main looper on Android (idled here while
     * waiting); on the JVM under Robolectric it runs on OkHttp's thread.
     */
    private static class Result<T> implements ICallback<T> {
        /**
         * Counted down once by whichever callback arrives first.
         */
        private final CountDownLatch done = new CountDownLatch(1);
        T body;
        Response response;
        Throwable failure;

        @Override
        public void onResponse(T t, Response response) {
            this.body = t;
            this.response = response;
            done.countDown();
        }

        @Override
        public void onFailure(Throwable throwable) {
            this.failure = throwable;
            done.countDown();
        }

        /**
         * Polls every 10 ms and idles the main looper between polls for the Android case, with a
         * 10-second limit. An HTTP error such as 403 arrives through onResponse, so only a
         * transport failure is rethrown.
         */
        Result<T> await() throws InterruptedException {
            long deadline = System.currentTimeMillis() + 10_000;
            while (!done.await(10, TimeUnit.MILLISECONDS)) {
                shadowOf(Looper.getMainLooper()).idle();
                assertTrue("no callback", System.currentTimeMillis() < deadline);
            }
            if (failure != null) {
                throw new AssertionError("no HTTP answer", failure);
            }
            return this;
        }
    }
}
