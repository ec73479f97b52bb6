/*
 * Checks which user message VolleyErrorHelper.getMessage picks. Timeout and no-connection errors
 * each get their own string. For server errors the test expects a known errorCode in the JSON body
 * (10009 with a 409) to pick its message, an empty body to fall back to a message for the HTTP
 * status, and an unknown code (99999 with a 400) to give the BAD_REQUEST constant rather than a
 * string resource.
 */
package cn.belvatix.android.thermometer.network.volley;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import cn.belvatix.android.thermometer.network.R;

import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class VolleyErrorHelperTest {

    @Test
    public void messagesFollowTheErrorKindTheServersCodeAndTheStatus() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(context.getString(R.string.time_out_error), VolleyErrorHelper.getMessage(new TimeoutError(), context));
        assertEquals(context.getString(R.string.network_error), VolleyErrorHelper.getMessage(new NoConnectionError(), context));

        assertEquals(context.getString(R.string.code_user_exist), VolleyErrorHelper.getMessage(serverError(409, "{\"errorCode\":10009}"), context));
        assertEquals(context.getString(R.string.status_code_500), VolleyErrorHelper.getMessage(serverError(500, ""), context));
        assertEquals(context.getString(R.string.login_timeout), VolleyErrorHelper.getMessage(serverError(403, ""), context));
        assertEquals(VolleyErrorHelper.BAD_REQUEST, VolleyErrorHelper.getMessage(serverError(400, "{\"errorCode\":99999}"), context));
        assertEquals(context.getString(R.string.status_code_null), VolleyErrorHelper.getMessage(serverError(404, ""), context));
    }

    /**
     * Builds the server error Volley would raise, with the body as UTF-8 bytes, no headers and
     * notModified false.
     */
    private static ServerError serverError(int status, String body) {
        return new ServerError(new NetworkResponse(status, body.getBytes(StandardCharsets.UTF_8),
                Collections.<String, String>emptyMap(), false));
    }
}
