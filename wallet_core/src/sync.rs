//! Cloud-sync envelopes: id and AES-256-GCM key from HKDF-SHA256 of the seed.

use crate::error::WalletError;
use crate::ffi::Writer;
use crate::session;
use ring::aead::{Aad, LessSafeKey, Nonce, UnboundKey, AES_256_GCM};
use ring::hkdf;
use zeroize::Zeroizing;

const VERSION: u8 = 1;
const NONCE_LEN: usize = 12;

struct Len(usize);

impl hkdf::KeyType for Len {
    fn len(&self) -> usize {
        self.0
    }
}

fn derive(seed: &[u8], info: &[u8], n: usize) -> Result<Zeroizing<Vec<u8>>, WalletError> {
    let mut out = Zeroizing::new(vec![0u8; n]);
    hkdf::Salt::new(hkdf::HKDF_SHA256, &[])
        .extract(seed)
        .expand(&[info], Len(n))
        .and_then(|okm| okm.fill(&mut out))
        .map_err(|_| WalletError::Internal("hkdf".into()))?;
    Ok(out)
}

fn key(id: u64) -> Result<LessSafeKey, WalletError> {
    let k = session::with_session(id, |s| derive(&s.seed, b"sync-key", 32))?;
    Ok(LessSafeKey::new(UnboundKey::new(&AES_256_GCM, &k).map_err(|_| WalletError::Internal("aead".into()))?))
}

fn aad(kind: &str, revision: u64) -> Vec<u8> {
    let mut w = Writer::new();
    w.put_string(kind);
    w.put_u64(revision);
    w.into_vec()
}

/// Hex of 16 bytes HKDF(seed, "sync-id").
pub fn sync_id(id: u64) -> Result<String, WalletError> {
    session::with_session(id, |s| Ok(crate::hexs::encode(&derive(&s.seed, b"sync-id", 16)?)))
}

/// version || nonce || AES-256-GCM(plaintext), AAD = kind + revision.
pub fn sync_encrypt(id: u64, kind: &str, revision: u64, plaintext: &[u8]) -> Result<Vec<u8>, WalletError> {
    let key = key(id)?;
    let mut out = vec![VERSION; 1 + NONCE_LEN];
    crate::random_fill(&mut out[1..])?;
    let nonce = Nonce::assume_unique_for_key(out[1..].try_into().unwrap());
    let mut body = plaintext.to_vec();
    key.seal_in_place_append_tag(nonce, Aad::from(aad(kind, revision)), &mut body)
        .map_err(|_| WalletError::Internal("seal".into()))?;
    out.extend_from_slice(&body);
    Ok(out)
}

/// Opens a sync_encrypt blob; another kind, revision, key or any tampering is InvalidInput("sync_blob").
pub fn sync_decrypt(id: u64, kind: &str, revision: u64, blob: &[u8]) -> Result<Vec<u8>, WalletError> {
    let key = key(id)?;
    let bad = || WalletError::input("sync_blob");
    if blob.len() < 1 + NONCE_LEN + 16 || blob[0] != VERSION {
        return Err(bad());
    }
    let nonce = Nonce::assume_unique_for_key(blob[1..1 + NONCE_LEN].try_into().unwrap());
    let mut body = blob[1 + NONCE_LEN..].to_vec();
    let plain = key.open_in_place(nonce, Aad::from(aad(kind, revision)), &mut body).map_err(|_| bad())?;
    Ok(plain.to_vec())
}
