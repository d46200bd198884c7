package com.cyvolio.netty.httpserver.component;

import org.springframework.stereotype.Component;

/**
 * The framework's own page dispatcher, so a server starts without one of the application's.
 */
@Component
public class PageDispatcher extends AbstractPageDispatcher {

}
