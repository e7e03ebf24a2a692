package com.mitavio.deploy.jnlp;

/**
 * A <code>&lt;nativelib href&gt;</code>: a jar holding native libraries.
 */
class NativeLib extends Jar {
}
