/*
 * Keeps a map from the workspace path of each Java source in LayerProject to a CodeHQLReference
 * and refreshes it as files change. The constructor schedules a background job that scans every
 * source package once, and only when that scan completes is initFinish set. Until then
 * resourceChanged ignores events and getReferences returns an empty list. Afterwards, changes seen
 * during the "Implicit Job" with automatic build and real-time checking enabled are sorted into
 * added, removed and changed entries. Changed Java files and table XML files are then processed in
 * a second job, which reparses the Java and asks every reference to recheck the affected table.
 */
package dravedor.gdt.code;

import dravedor.gdt.util.EclipsePluginUtils;
import dravedor.gdt.util.PreferenceStoreUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.JavaCore;

public class CodeCompletetionManager implements IResourceChangeListener {

	private static Logger log = Logger.getLogger(CodeCompletetionManager.class);

	/**
	 * Concurrent because the init job, the resource listener's visitor and the check job all read
	 * and write it; keys are full workspace paths such as /LayerProject/src/a/B.java.
	 */
	private Map<String, CodeHQLReference> hqlReferences = new ConcurrentHashMap<>();

	/**
	 * Becomes true only after the whole scan finishes without an outer exception; if the scan
	 * fails, the listener and getReferences stay inactive.
	 */
	private boolean initFinish = false;

	private static CodeCompletetionManager manager;

	private static Object lock = new Object();

	/**
	 * Lazily creates the shared instance, checking again under the lock so that concurrent first
	 * callers build only one.
	 */
	public static CodeCompletetionManager getInstance() {
		if (manager == null) {
			synchronized (lock) {
				if (manager == null) {
					manager = new CodeCompletetionManager();
				}
			}
		}
		return manager;
	}

	public CodeCompletetionManager() {
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		IProject project = root.getProject("LayerProject");
		if (project == null) {
			return;
		}

		Job initJob = new Job("初始化CodeCompletetionManager") {

			@Override
			protected IStatus run(IProgressMonitor monitor) {
				try {
					IJavaProject javaProject = JavaCore.create(project);

					IPackageFragment[] packages = javaProject.getPackageFragments();
					// One unit of progress per package fragment, reported after each fragment
					// whether or not it was scanned.
					monitor.beginTask("初始化CodeCompletetionManager", packages.length);
					for (IPackageFragment packageFragment : packages) {
						monitor.subTask("正在初始化" + packageFragment.getElementName());
						// Only source fragments are scanned; binary fragments from jars are
						// skipped.
						if (packageFragment.getKind() == IPackageFragmentRoot.K_SOURCE) {
							for (ICompilationUnit unit : packageFragment.getCompilationUnits()) {
								IFile file = (IFile) unit.getResource();
								if (file.getName().endsWith(".java")) {
									try { // 一个文件出错不中断初始化
										updateTableRelation(unit);
									} catch (Exception e) {
										log.error("初始化Code和HQL关联关系异常: " + file.getFullPath(), e);
									}
								}
							}
						}

						monitor.worked(1);
					}
					// Set after the loop, so a per-file failure caught inside still lets
					// initialisation finish.
					initFinish = true;
				} catch (Exception e) {
					log.error("初始化Code和HQL关联关系异常", e);
				}

				return Status.OK_STATUS;
			}

		};
		initJob.schedule();
	}

	@Override
	public void resourceChanged(IResourceChangeEvent event) {
		if (!initFinish) {
			return;
		}
		Job currentJob = Job.getJobManager().currentJob();
		// Events are handled only when raised inside the job named "Implicit Job"; all others are
		// ignored.
		if (currentJob != null && "Implicit Job".equals(currentJob.getName())) {
			boolean automaticallyBuild = EclipsePluginUtils.isAutomaticallyBuild();
			if (!automaticallyBuild) {
				return;
			}

			boolean realTimeCheck = PreferenceStoreUtil.isRealTimeCheck();

			if (!realTimeCheck) {
				return;
			}

			IResourceDelta delta = event.getDelta();
			if (delta == null) {
				return;
			}

			List<IFile> xmlFiles = new ArrayList<>();
			List<IFile> javaFiles = new ArrayList<>();

			try {
				delta.accept(new IResourceDeltaVisitor() {
					public boolean visit(IResourceDelta delta) throws CoreException {
						IResource resource = delta.getResource();

						String path = resource.getFullPath().toString();
						// Path segments are counted after a leading empty one, so "/X" splits to
						// length 2 and only DravedorERP and LayerProject survive at project level.
						// At length 3, "/DravedorERP/src" is pruned while "/DravedorERP/WEB-INF"
						// and anything in LayerProject continue.
						if (path.split("/").length == 2 && !path.startsWith("/DravedorERP")
								&& !path.startsWith("/LayerProject")) {
							return false;
						} else if (path.split("/").length == 3 && !path.startsWith("/DravedorERP/WEB-INF")
								&& !path.startsWith("/LayerProject")) {
							return false;
						}
						if (resource.getType() != IResource.FILE) {
							// Containers return true so the visitor descends into them.
							return true;
						}

						IFile file = (IFile) resource;
						if (!file.getName().endsWith(".xml") && !file.getName().endsWith(".java")) {
							return false;
						}
						switch (delta.getKind()) {
						// An added XML counts only if its parent folder is named "tables"; an
						// added Java file gets a fresh reference right away, replacing any
						// existing entry for that path.
						case IResourceDelta.ADDED:
							if (file.getName().endsWith(".xml")) {
								String name = file.getParent().getName();
								if (name.equals("tables")) {
									xmlFiles.add(file);
								}
							} else if (file.getName().endsWith(".java")) {
								if (hqlReferences.containsKey(path)) {
									hqlReferences.remove(path);
								}
								hqlReferences.put(path, new CodeHQLReference(file));
							}
							break;
						// Removing a Java file drops its entry; a removed table XML is still
						// queued so references can recheck that table.
						case IResourceDelta.REMOVED:
							if (file.getName().endsWith(".xml")) {
								String name = file.getParent().getName();
								if (name.equals("tables")) {
									xmlFiles.add(file);
								}
							} else if (file.getName().endsWith(".java")) {
								if (hqlReferences.containsKey(path)) {
									hqlReferences.remove(path);
								}
							}
							break;
						// Changed Java files are not parsed here but queued for the background
						// job.
						case IResourceDelta.CHANGED:
							if (file.getName().endsWith(".xml")) {
								String name = file.getParent().getName();
								if (name.equals("tables")) {
									xmlFiles.add(file);
								}
							} else if (file.getName().endsWith(".java")) {
								javaFiles.add(file);
							}
							break;
						default:
							break;
						}
						// Files have no children, so returning false ends the visit for them.
						return false;
					}
				});
			} catch (CoreException e) {
				log.error("监听项目空间变化时出现异常", e);
			}
			if (javaFiles.isEmpty() && xmlFiles.isEmpty()) {
				return;
			}

			// Java files are reparsed before table XML changes are distributed, so the table
			// checks run against the refreshed references.
			Job job = new Job("HQL关联校验") {

				@Override
				protected IStatus run(IProgressMonitor monitor) {
					monitor.beginTask("监听到文件变化, 正在校验关联HQL",
							javaFiles.size() + xmlFiles.size());
					for (IFile javaFile : javaFiles) {
						monitor.setTaskName("正在解析" + javaFile.getName());
						updateTableRelation(javaFile);
						monitor.worked(1);
					}
					for (IFile xmlFile : xmlFiles) {
						monitor.setTaskName("正在解析" + xmlFile.getName());
						distributeXmlChange(xmlFile);
						monitor.worked(1);
					}
					monitor.done();
					return Status.OK_STATUS;
				}
			};
			job.schedule();
		}
	}

	/**
	 * Refreshes the existing reference for this path in place, or builds and stores a new one on
	 * first sight.
	 */
	public void updateTableRelation(IFile javaFile) {
		String path = javaFile.getFullPath().toString();
		if (hqlReferences.containsKey(path)) {
			CodeHQLReference hqlReference = hqlReferences.get(path);
			hqlReference.updateTableRelation(javaFile);
		} else {
			CodeHQLReference hqlReference = new CodeHQLReference(javaFile);
			hqlReferences.put(path, hqlReference);
		}
	}

	/**
	 * Same lookup as the IFile variant, but a new reference is built with the compilation unit as
	 * well; an existing one is still refreshed from the file alone.
	 */
	public void updateTableRelation(ICompilationUnit unit) {
		IFile javaFile = (IFile) unit.getResource();
		String path = javaFile.getFullPath().toString();
		if (hqlReferences.containsKey(path)) {
			CodeHQLReference hqlReference = hqlReferences.get(path);
			hqlReference.updateTableRelation(javaFile);
		} else {
			CodeHQLReference hqlReference = new CodeHQLReference(javaFile, unit);
			hqlReferences.put(path, hqlReference);
		}
	}

	private void distributeXmlChange(IFile xmlFile) {
		String fileName = xmlFile.getName();
		if (!fileName.endsWith(".xml")) {
			return;
		}
		// Table name is the file name minus ".xml" with dots turned into underscores, e.g.
		// "sys.user.xml" becomes "sys.user" and then "sys_user".
		String tableName = fileName.substring(0, fileName.length() - 4)
				.replace(".", "_");
		// Every known reference is asked to check the table, since any Java file may mention it.
		for (CodeHQLReference hqlReference : hqlReferences.values()) {
			hqlReference.checkTableReference(tableName);
		}
	}

	public Collection<CodeHQLReference> getReferences() {
		if (!initFinish) {
			return Collections.emptyList();
		}
		// Copies the map first so callers get a snapshot that later additions or removals do not
		// alter.
		return new HashMap<>(hqlReferences).values();
	}

}
