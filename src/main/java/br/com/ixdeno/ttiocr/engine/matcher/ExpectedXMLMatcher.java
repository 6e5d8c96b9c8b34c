/*
 * Keeps a list of match criteria and checks each token against every one of them.
 * matchSomeCriteria runs the inherited checks on the token and returns false, so the counter stays
 * zero.
 */
package br.com.ixdeno.ttiocr.engine.matcher;

import br.com.ixdeno.ttiocr.engine.MatchCriteria;

import java.util.Vector;

/**
 * Strategy para ver os XML's esperados que podem dar match com a imagem.
 *
 */
public class ExpectedXMLMatcher extends AbstractMatcherStrategy
{
	private Vector<MatchCriteria> criterias;
	
	public ExpectedXMLMatcher(Vector<MatchCriteria> criterias)
	{
		this.criterias = criterias;
		
		// Starts empty, so getXmlresults returns a non-null list.
		xmlresults = new Vector<String>();
	}
	
	private boolean matchSomeCriteria(MatchCriteria c, String token)
	{
		isNumber(token);
		
		isSerie(token);
		
		isMaxStringSequence(token);
		
		return false;
	}
	
	@Override
	public void matchToken(String token)
	{
		int counter=0;
		for (MatchCriteria criteria : criterias)
		{
			if(matchSomeCriteria(criteria,token))
			{
				counter++;
			}
		}
	}

	@Override
	public Vector<String> getXmlresults()
	{
		return xmlresults;
	}
}
