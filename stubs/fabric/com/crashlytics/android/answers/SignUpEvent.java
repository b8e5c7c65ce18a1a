// Stand-in for Crashlytics Answers (analytics, a service that is not rebuilt).
package com.crashlytics.android.answers;

public class SignUpEvent extends AnswersEvent<SignUpEvent> {
}
