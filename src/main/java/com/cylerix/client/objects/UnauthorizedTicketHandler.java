/*
 * Handles failed HTTP requests. A 403 response clears the stored ticket, shows an expired-ticket
 * toast and opens a login dialog. After a successful login, if the user is then logged in, it
 * builds a new task from the stored creator and runs it. Any other code returns false and is not
 * handled here. A failed or skipped login does nothing, so the request is not retried.
 */
package com.cylerix.client.objects;

import android.content.Context;
import android.widget.Toast;

import com.cylerix.client.R;
import com.cylerix.dialogs.LoginDialog;
import com.cylerix.dialogs.LoginEvents;
import com.cylerix.dialogs.UserDetails;

import java.net.HttpURLConnection;

import utils.http.HttpAsyncTask;
import utils.http.HttpErrorHandler;
import utils.http.HttpTaskCreator;

public class UnauthorizedTicketHandler  implements HttpErrorHandler {

    private Context iContext;
    private HttpTaskCreator iHttpTaskCreator;


    /**
     * Retry a http task creator by showing the login page
     * @param aContext context to use for various actions
     * @param aHttpTaskCreator task creator to "retry"
     */
    public UnauthorizedTicketHandler(Context aContext, HttpTaskCreator aHttpTaskCreator) {
        iContext = aContext;
        iHttpTaskCreator = aHttpTaskCreator;
    }


    /**
     * Returns true only for HTTP_FORBIDDEN, meaning this handler took over the error. The failed
     * aTask is not run again.
     */
    @Override
    public boolean onHttpError(final HttpAsyncTask aTask, int aHttpCode, String aHttpMessage) {

        boolean retVal = true;

        switch(aHttpCode) {

            case HttpURLConnection.HTTP_FORBIDDEN:

                // Expired ticket
                UserDetails.saveUserATicket(iContext, "");

                Toast.makeText(iContext, R.string.ticket_expired, Toast.LENGTH_LONG).show();
                LoginDialog dlg = new LoginDialog(iContext);
                dlg.setLoginListener(new LoginEvents() {
                    @Override
                    public void onLoginSuccess() {
                        if (UserDetails.isLoggedIn(iContext)) {
                            // A new task is built from the creator instead of running aTask a
                            // second time.
                            iHttpTaskCreator.createTask().execute();
                        }
                    }

                    @Override
                    public void onLoginFailure() {

                    }

                    @Override
                    public void onLoginSkipped() {

                    }
                });

                dlg.show();

                break;

            default:
                retVal = false;
        }

        return retVal;

    }
}
