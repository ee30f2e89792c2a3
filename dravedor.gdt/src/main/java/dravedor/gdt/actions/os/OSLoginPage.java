/*
 * Shows a modal login window for a remote OS and runs its own event loop until the window is
 * disposed. It then returns the DomainInfo built by a successful login, or null when the window
 * was closed without one. Login requires address, user and domain, posts user and password as a
 * form to /manage/login, and reads a token from the JSON reply. It then builds a DomainInfo that
 * loads the domain's data with that token. Any failure is logged and its message shown in a red
 * label, and the window stays open for another try.
 */
package dravedor.gdt.actions.os;

import com.alibaba.fastjson.JSONObject;

import dravedor.gdt.actions.os.pojo.DomainInfo;
import dravedor.gdt.ui.widgets.StringEditor;
import dravedor.gdt.util.SWTUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpStatus;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * 远程OS登录页：登录并获取域信息
 */
public class OSLoginPage {

	private Logger log = Logger.getLogger(OSLoginPage.class);

	private Shell shell;
	private StringEditor urlEditor;
	private StringEditor userEditor;
	private StringEditor passwordEditor;
	private StringEditor domainEditor;
	private Label messageLabel;
	/**
	 * Assigned only after loadDomainInfo succeeds; it stays null on cancel or close.
	 */
	private DomainInfo domainInfo;

	/**
	 * 打开登录页
	 * 
	 * @return 已加载的域信息，取消时为null
	 */
	public DomainInfo open() {
		Display display = Display.getCurrent();
		// Application modal on the active shell, so other windows take no input until this one
		// closes.
		shell = new Shell(display.getActiveShell(), SWT.CLOSE | SWT.APPLICATION_MODAL);
		shell.setText("登录远程OS");
		shell.setLayout(new FormLayout());

		urlEditor = new StringEditor(shell, "OS地址");
		urlEditor.setToolTipText("例如：http://192.168.0.1:8080");
		// Only the first editor is attached to the shell's top and sides; the others are stacked
		// below it with belowLayoutData.
		FormData formData = new FormData();
		formData.top = new FormAttachment(0, SWTUtils.zoom(12));
		formData.left = new FormAttachment(0, SWTUtils.zoom(10));
		formData.right = new FormAttachment(100, SWTUtils.zoom(-10));
		urlEditor.setLayoutData(formData);

		userEditor = new StringEditor(shell, "用户");
		userEditor.belowLayoutData(urlEditor, 10, true);

		passwordEditor = new StringEditor(shell, "密码") {
			{
				// The initializer runs after StringEditor's constructor, so control already exists
				// here.
				control.setEchoChar('*');
			}
		};
		passwordEditor.belowLayoutData(userEditor, 10, true);

		domainEditor = new StringEditor(shell, "域");
		domainEditor.belowLayoutData(passwordEditor, 10, true);

		// Wrapping label below the domain editor and as wide as it, holding error text in red.
		messageLabel = new Label(shell, SWT.WRAP);
		messageLabel.setForeground(new Color(display, 255, 0, 0));
		formData = new FormData();
		formData.left = new FormAttachment(domainEditor, 0, SWT.LEFT);
		formData.right = new FormAttachment(domainEditor, 0, SWT.RIGHT);
		formData.top = new FormAttachment(domainEditor, SWTUtils.zoom(8), SWT.BOTTOM);
		messageLabel.setLayoutData(formData);

		Button loginButton = new Button(shell, SWT.PUSH);
		loginButton.setText("登录");
		formData = new FormData(SWTUtils.zoom(70), SWTUtils.zoom(28));
		formData.left = new FormAttachment(0, SWTUtils.zoom(25));
		formData.bottom = new FormAttachment(100, SWTUtils.zoom(-10));
		loginButton.setLayoutData(formData);
		loginButton.addSelectionListener(SelectionListener.widgetSelectedAdapter(this::login));
		// Login is the default button, so Enter in a field triggers it.
		shell.setDefaultButton(loginButton);

		Button cancelButton = new Button(shell, SWT.PUSH);
		cancelButton.setText("取消");
		formData = new FormData(SWTUtils.zoom(70), SWTUtils.zoom(28));
		formData.right = new FormAttachment(100, SWTUtils.zoom(-25));
		formData.bottom = new FormAttachment(loginButton, 0, SWT.BOTTOM);
		cancelButton.setLayoutData(formData);
		// Closing this way leaves domainInfo null, which open() then returns.
		cancelButton.addSelectionListener(SelectionListener.widgetSelectedAdapter(event -> shell.close()));

		shell.setSize(SWTUtils.zoom(320), SWTUtils.zoom(260));
		Rectangle bounds = display.getPrimaryMonitor().getBounds();
		Rectangle rect = shell.getBounds();
		shell.setLocation(bounds.x + (bounds.width - rect.width) / 2, bounds.y + (bounds.height - rect.height) / 2);
		shell.open();
		// open() returns only once the shell is disposed, whether by cancel, by the close box or
		// by a successful login.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return domainInfo;
	}

	private void login(SelectionEvent e) {
		messageLabel.setText("");
		String osURL = StringUtils.removeEnd(StringUtils.trimToEmpty(urlEditor.getValue()), "/");
		String domainId = StringUtils.trimToEmpty(domainEditor.getValue());
		// The password may be blank; only address, user and domain are required.
		if (StringUtils.isBlank(osURL) || StringUtils.isBlank(userEditor.getValue()) || StringUtils.isBlank(domainId)) {
			messageLabel.setText("OS地址、用户、域不允许为空");
			return;
		}
		try (CloseableHttpClient client = HttpClients.createDefault()) {
			HttpPost httpPost = new HttpPost(osURL + "/manage/login");
			// A 5000 ms connect timeout; all other timeouts keep the client defaults.
			httpPost.setConfig(RequestConfig.custom().setConnectTimeout(5000).build());
			List<BasicNameValuePair> params = new ArrayList<>();
			params.add(new BasicNameValuePair("userName", userEditor.getValue()));
			params.add(new BasicNameValuePair("password", passwordEditor.getValue()));
			httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			String token;
			try (CloseableHttpResponse response = client.execute(httpPost)) {
				// Any status other than 200 becomes an exception that the catch below shows in the
				// label.
				if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
					throw new RuntimeException("网络请求错误, http code=" + response.getStatusLine().getStatusCode());
				}
				JSONObject responseResult = JSONObject.parseObject(EntityUtils.toString(response.getEntity(), "utf-8"));
				// The server reports success as code 0; for any other code its errmsg is shown.
				if (responseResult.getIntValue("code") != 0) {
					throw new RuntimeException("登录失败：" + responseResult.getString("errmsg"));
				}
				// The token is read from result.token of the reply.
				token = responseResult.getJSONObject("result").getString("token");
			}
			DomainInfo info = new DomainInfo();
			info.setOsURL(osURL);
			info.setToken(token);
			info.setDomainId(domainId);
			// loadDomainInfo runs before domainInfo is assigned, so a failure there leaves no
			// result and shows the error instead.
			info.loadDomainInfo();
			domainInfo = info;
			shell.close();
		} catch (Exception ex) {
			log.error("远程OS登录异常", ex);
			// Falls back to toString for exceptions without a message, so the label is never left
			// empty.
			messageLabel.setText(StringUtils.defaultString(ex.getMessage(), ex.toString()));
			// Lays out again so the label fits its new wrapped text.
			shell.layout();
		}
	}

}
