package com.meltara.commonn;

import com.meltara.common.utilities.CommonUtilities;
import com.meltara.commonn.user.bean.AppUserBean;
import com.meltara.commonn.user.bean.IAppUserBean;

import java.sql.Timestamp;
import java.util.List;

import org.apache.tomcat.InstanceManager;
import org.apache.tomcat.SimpleInstanceManager;
import org.eclipse.jetty.annotations.ServletContainerInitializersStarter;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.plus.annotation.ContainerInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Starts the web app (src/main/webapp on the test classpath, with JSPs) in embedded Jetty on a free port, once per test
 * JVM, against the fresh test database; the classes are shared with the tests.
 */
public class TestServer
{
	private static String url;

	public static synchronized String start() throws Exception
	{
		// The first call fixes the URL, so every later caller reuses the same server and port.
		if(url != null) return url;
		// The database must be built, and db.url set, before the web app starts and reads its
		// settings.
		TestDatabase.init();
		// Port 0 lets the system choose a free port; the real port is read from the connector
		// after start.
		Server lServer = new Server(0);
		WebAppContext lContext = new WebAppContext("src/main/webapp", "/");
		// The web app then loads classes from the test classpath, so singletons such as
		// AuthenticationHandler are the same objects the tests use.
		lContext.setParentLoaderPriority(true);
		// Jasper's initializer and the instance manager are what let the JSPs compile and run in
		// embedded Jetty.
		lContext.setAttribute("org.eclipse.jetty.containerInitializers", List.of(new ContainerInitializer(new JettyJasperInitializer(), null)));
		lContext.setAttribute(InstanceManager.class.getName(), new SimpleInstanceManager());
		lContext.addBean(new ServletContainerInitializersStarter(lContext), true);
		lServer.setHandler(lContext);
		lServer.start();
		url = "http://localhost:" + ((ServerConnector) lServer.getConnectors()[0]).getLocalPort() + "/";
		return url;
	}

	/**
	 * An active user of type USER with password Secret@12, not yet added.
	 */
	public static AppUserBean newUser(String pLogin)
	{
		AppUserBean lUser = new AppUserBean();
		lUser.setDomain("GLOBAL");
		lUser.setLoginId(pLogin);
		lUser.setPassword1(CommonUtilities.encryptSHA("Secret@12"));
		lUser.setPasswordUpdatedAt1(new Timestamp(System.currentTimeMillis()));
		lUser.setStatus(IAppUserBean.Status.Active);
		lUser.setForcePasswordChange(CommonAppConstants.YesNo.No);
		lUser.setFirstName(pLogin);
		lUser.setUserTypes(List.of("USER"));
		return lUser;
	}

	/**
	 * Adds the user through the service's own user data source.
	 */
	public static void addUser(AppUserBean pUser) throws Exception
	{
		// start() first, so the database and the user data source exist before the insert.
		start();
		try(ExecutionContext lContext = new ExecutionContext(null))
		{
			AuthenticationHandler.getInstance().getUserDataSource().addUserBean(lContext, pUser);
		}
	}
}
