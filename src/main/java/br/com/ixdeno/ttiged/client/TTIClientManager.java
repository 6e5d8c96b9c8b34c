package br.com.ixdeno.ttiged.client;

import br.com.ixdeno.sefaz.listeners.TTIEventNotifier;
import br.com.ixdeno.ttiged.client.virtualscanner.states.ProcessDocumentContext;
import br.com.ixdeno.ttiged.client.virtualscanner.states.ScannerState;
import br.com.ixdeno.ttiged.persistence.User;

import java.util.Hashtable;
import java.util.List;

import javax.persistence.EntityManager;

public interface TTIClientManager extends TTIEventNotifier {

	/**
	 * Processa uma imagem que sera usada no restante do workflow
	 * 
	 * @param user usuario atual da aplicacao
	 * @param imagebytes bytes da imagem a ser processada
	 * @param jobid identificador unico para o novo documento
	 * @param props propriedades diversas para customizar pre-processamento da imagem
	 * @throws Exception
	 */
	public void process(User user,byte[] imagebytes,String jobid,Hashtable<String,Object> props) throws Exception ;
	public void restartVirtualScanner() throws Exception ;
	public void persistEntity(Object id,Object entity) throws Exception ;
	public Object findEntity(Object id,Class classs) throws Exception ;
	/**
	 * Executa uma Query contra a base de dados
	 * 
	 * @param query query a ser executada (prefixo 'native' para query nativa)
	 * @param props Map com parametros a serem setados na query
	 * @return List com resultados obtidos
	 * @throws Exception
	 */
	public List findEntities(String query,Class classs,Hashtable<String,Object> props) throws Exception ;
	public void deleteEntity(Object entity,Class classs) throws Exception ;
	/**
	 * Muda o estado da maquina de estados para outro estado definido (classe dos estados)
	 * 
	 * @param context contexto atual para tornar transparente transicao de estados
	 * @param stateclass estado para o qual desejamos alterar o estado atual
	 * @throws Exception
	 */
	public void setState(ProcessDocumentContext context,Class<? extends ScannerState> stateclass) throws Exception;
	public void setProps(Hashtable<String,Object> params) throws Exception;
	public Hashtable<String,Object> getProps() throws Exception;
	public void executeCallback(String eventid,Hashtable<String,Object> params) throws Exception;
	/**
	 * Prepara o arquivo para download do cliente levando em conta que o mesmo pode ser XML ou imagem nativa
	 * 
	 * @param nativeid identificador do arquivo a ser preparado para fazer download do cliente
	 * @param props Map com parametros para definir qual tipo de documento sera preparado, se e imagem coloar parametro com nome 'image', se e o pdf colocar parametro 'pdf' e se XML colocar 'xml'
	 * @return bytes do arquivo
	 * @throws Exception
	 */
	public byte[] downloadFile(String nativeid,Hashtable<String,Object> props) throws Exception ;
	public void setupUIStatusProps(Hashtable<Object,Object> props) throws Exception;
	public void setupOwnerUser(User user) throws Exception ;
	public void createFolderFiles(String folderid) throws Exception;
	public Hashtable<String,Object> genericCall(Hashtable<String,Object> params) throws Exception;
	public EntityManager getEntityManager() throws Exception;

}
