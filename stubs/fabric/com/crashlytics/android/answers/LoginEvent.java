// Stand-in for Crashlytics Answers (analytics, a service that is not rebuilt).
package com.crashlytics.android.answers;

public class LoginEvent extends AnswersEvent<LoginEvent> {
}
