/*
 * Stand-in for the metadata management client's analysis service: a few real checks over a repository of
 * the stand-in metadata server, run by the server's analyze operation, and their repair.
 */
package com.ralnoro.svcs.metadata.mgmt.client;

import com.ralnoro.standin.RepositoryData;
import com.ralnoro.standin.ServiceStandIn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The analysis tools, their groups, and analysis and repair runs.
 */
public class MetadataAnalysisService extends ServiceStandIn
{
    private static final AnalysisToolDescriptor MISSING_OBJECTS =
        new AnalysisToolDescriptor("MissingObjects", "Associations to missing objects");
    private static final AnalysisToolDescriptor ONE_WAY =
        new AnalysisToolDescriptor("OneWayAssociations", "Associations missing their other end");

    public List<AnalysisToolDescriptor> getAnalysisTools()
    {
        return Arrays.asList(MISSING_OBJECTS, ONE_WAY);
    }

    /** @return the tool with that id (case ignored), or null */
    public AnalysisToolDescriptor getAnalysisTool(String id)
    {
        for (AnalysisToolDescriptor tool : getAnalysisTools())
        {
            if (tool.getId().equalsIgnoreCase(id))
            {
                return tool;
            }
        }
        return null;
    }

    public List<AnalysisToolGroup> getAnalysisToolGroups()
    {
        return Arrays.asList(new AnalysisToolGroup("References", MISSING_OBJECTS),
            new AnalysisToolGroup("Associations", MISSING_OBJECTS, ONE_WAY));
    }

    /** Runs every tool over every repository. */
    public List<AnalysisResult> analyze()
    {
        return runAll(false);
    }

    /** Runs every tool over every repository and repairs what they find. */
    public List<AnalysisResult> repair()
    {
        return runAll(true);
    }

    public AnalysisResult analyze(Repository repository, String toolId)
    {
        return run(repository, toolId, false);
    }

    public AnalysisResult repair(Repository repository, String toolId)
    {
        return run(repository, toolId, true);
    }

    private List<AnalysisResult> runAll(boolean repair)
    {
        List<AnalysisResult> results = new ArrayList<AnalysisResult>();
        for (RepositoryData data : data().repositories.values())
        {
            Repository repository = Repository.of(data);
            for (AnalysisToolDescriptor tool : getAnalysisTools())
            {
                results.add(run(repository, tool.getId(), repair));
            }
        }
        return results;
    }

    /**
     * Runs one tool over one repository. Findings are logged; an analysis that finds any has a warning,
     * a repair mends them. A failed run is logged and ends with status ERROR.
     */
    @SuppressWarnings("unchecked")
    private AnalysisResult run(Repository repository, String toolId, boolean repair)
    {
        try
        {
            List<String> findings = (List<String>) call("analyze", repository.id, toolId, repair);
            for (String finding : findings)
            {
                logger.info((repair ? "Repaired: " : "Found: ") + finding);
            }
            logger.info(getAnalysisTool(toolId).getName() + " in " + repository.getName() + ": " + findings.size()
                + (repair ? " repaired." : " found."));
            return new AnalysisResult(Operation.Status.SUCCESS, !repair && !findings.isEmpty(), !findings.isEmpty());
        }
        catch (RuntimeException e)
        {
            logger.error(e.getMessage());
            return new AnalysisResult(Operation.Status.ERROR, false, false);
        }
    }
}
