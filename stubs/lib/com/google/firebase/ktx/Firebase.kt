// Stand-in for firebase-common-ktx (not served): the Firebase object that the ktx extensions
// (Firebase.remoteConfig, Firebase.analytics) hang on.
package com.google.firebase.ktx

object Firebase
