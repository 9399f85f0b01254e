/* Stand-in for Firebase instance ids (see FirebaseInstanceId.java). */
package com.google.firebase.iid

class InstanceIdResult(val token: String)
