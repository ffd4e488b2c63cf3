import android.databinding.tool.BaseDataBinder;
import android.databinding.tool.DataBindingBuilder;
import android.databinding.tool.LayoutXmlProcessor;
import android.databinding.tool.store.LayoutInfoInput;
import java.io.File;
import java.util.Collections;

/**
 * Build step: strips the data binding markup from the layouts and writes the layout info and the
 * XBinding base classes. Args: package resDir strippedResOut layoutInfoOut classLogOut javaOut
 */
public class DbGen {
    public static void main(String[] a) throws Exception {
        File layoutInfo = new File(a[3]), classLog = new File(a[4]);
        DataBindingBuilder.GradleFileWriter writer = new DataBindingBuilder.GradleFileWriter(a[5]);
        LayoutXmlProcessor p = new LayoutXmlProcessor(a[0], writer, f -> f, true);
        p.processResources(new LayoutXmlProcessor.ResourceInput(false, new File(a[1]), new File(a[2])), false, true);
        p.writeLayoutInfoFiles(layoutInfo);
        File baseLog = new File(classLog.getParentFile(), "base-log");
        baseLog.mkdirs();
        LayoutInfoInput.Args args = new LayoutInfoInput.Args(Collections.emptyList(), Collections.emptyList(),
                layoutInfo, Collections.emptyList(), classLog, baseLog, a[0], false, null, true, false, true);
        new BaseDataBinder(new LayoutInfoInput(args), null).generateAll(writer);
    }
}
