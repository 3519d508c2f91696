package com.brameto.lagutasyarosmalaoffline;

import android.app.Application;

/**
 * Stand-in for the push-notification library's application base class; it registers nothing.
 */
public class AirBopApplication extends Application {
}
