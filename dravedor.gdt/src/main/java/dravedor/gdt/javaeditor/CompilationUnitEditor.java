/*
 * Extends the JDT compilation-unit editor with helpers that expose its compilation unit, its
 * styled-text widget and its Java source viewer, and it replaces the inherited text-change
 * handling with an empty body. setStyleRange takes a style range in document coordinates, skips it
 * when an HQL marker on the unit's resource fully covers it, and otherwise maps it to widget
 * coordinates before applying it.
 */
package dravedor.gdt.javaeditor;

import dravedor.gdt.util.Dravedor;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.internal.ui.javaeditor.EditorUtility;
import org.eclipse.jdt.internal.ui.javaeditor.JavaSourceViewer;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Control;

public class CompilationUnitEditor extends org.eclipse.jdt.internal.ui.javaeditor.CompilationUnitEditor {

	public ICompilationUnit getCompilationUnit() {
		return (ICompilationUnit) EditorUtility.getEditorInputJavaElement(this,
				false);
	}

	/**
	 * The empty body means the inherited text-change handling does not run.
	 */
	protected void handleTextChanged() {
	}

	public StyledText getActiveEditorStyledText(){
		try{
			// Returns null when the adapted control is not a StyledText or when the lookup throws.
			Object obj = getAdapter(Control.class);
			if(!(obj instanceof StyledText))
				return null;
			return (StyledText)obj;
		}catch(Exception e){
			return null;
		}
	}
	private void setStyleRange(StyleRange range){
		try{
			ICompilationUnit unit = getCompilationUnit();
			IMarker[] markers = unit.getResource().findMarkers(
					Dravedor.HQL_MARKER_ID, false, IResource.DEPTH_INFINITE);
			// ranges covered by an HQL marker keep their own styling
			for(IMarker marker : markers){
				int start = (Integer) marker.getAttribute(IMarker.CHAR_START);
				int end = (Integer) marker.getAttribute(IMarker.CHAR_END);
				// A range counts as covered only if it lies wholly inside one marker; for example,
				// a marker from 10 to 30 covers start 12 with length 8, since 20 ≤ 30.
				if (range.start >= start && (range.start + range.length <= end)){
					return;
				}
			}
		}catch(Exception e){
			// Any failure here, such as a missing marker attribute, skips styling altogether.
			return;
		}
		JavaSourceViewer viewer = getJavaSourceViewer();
		if(viewer != null){
			IRegion widgetRange = viewer.modelRange2WidgetRange(new Region(range.start,
					range.length));
			// A null result means the range has no widget counterpart, for example when it lies in
			// folded text.
			if(widgetRange == null){
				return;
			}
			// Cloning keeps the caller's range in document coordinates.
			range = (StyleRange) range.clone();
			range.start = widgetRange.getOffset();
			range.length = widgetRange.getLength();
			viewer.getTextWidget().setStyleRange(range);
		}
	}

	public JavaSourceViewer getJavaSourceViewer(){
		ISourceViewer viewer = getSourceViewer();
		if(viewer instanceof JavaSourceViewer)
			return (JavaSourceViewer)viewer;
		return null;
	}

}
