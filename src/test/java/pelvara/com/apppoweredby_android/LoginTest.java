package pelvara.com.apppoweredby_android;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTestBase {
    @Test
    public void loginWithPasswordOpensMainScreen() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_username_editText)).setText("alice");
        ((EditText) login.findViewById(R.id.login_password_editText)).setText("Wonder1and");
        login.findViewById(R.id.login_login_button).performClick();
        MainActivity main = launchNext(MainActivity.class);
        assertEquals("101", UserSingleton.Instance(app).getUserID());
    }
}
