/*
 * Application subclass that adds nothing and takes all its behaviour from MiddleApplication.
 */
package com.velvador.test.test;

import a.b.c.MiddleApplication;

public class MyApp extends MiddleApplication {
}
