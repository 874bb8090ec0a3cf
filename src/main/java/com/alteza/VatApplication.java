/*
 * Declares an application class that adds nothing to android.app.Application.
 */
package com.alteza;

import android.app.Application;

public class VatApplication extends Application
{
}
