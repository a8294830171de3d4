package app.route;

import org.joda.time.LocalDateTime;

/**
 * What the PDF trip export takes in: which trip types, whether private trips are made anonymous,
 * the complete change history, the chart page, the file name, and the start of the period shown.
 * A new instance includes every trip type and hides nothing.
 */
public class ExportOptions {
    public boolean includePrivate = true;
    public boolean anonymous = false;
    public boolean includeBusiness = true;
    public boolean includeToWork = true;
    public boolean includeFromWork = true;
    public boolean completeHistory = false;
    public boolean printChart = true;
    public String fileName;
    public LocalDateTime periodStart;
}
