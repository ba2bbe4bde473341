//! BIP39 English mnemonics: entropy -> words, validation, seed.

use crate::error::WalletError;
use ring::pbkdf2;
use sha2::{Digest, Sha256};
use std::num::NonZeroU32;
use std::sync::OnceLock;
use zeroize::Zeroizing;

const WORDLIST: &str = include_str!("../../src/main/assets/bip39_english.txt");

pub const WORD_COUNTS: [usize; 5] = [12, 15, 18, 21, 24];

fn words() -> &'static [&'static str] {
    static W: OnceLock<Vec<&'static str>> = OnceLock::new();
    W.get_or_init(|| {
        let w: Vec<_> = WORDLIST.lines().map(str::trim).filter(|l| !l.is_empty()).collect();
        assert_eq!(w.len(), 2048, "BIP39 word list");
        w
    })
}

fn bit(data: &[u8], pos: usize) -> bool {
    data[pos / 8] & (0x80 >> (pos % 8)) != 0
}

/// Words for `entropy` (16, 20, 24, 28 or 32 bytes).
pub fn from_entropy(entropy: &[u8]) -> Zeroizing<String> {
    let mut data = Zeroizing::new(entropy.to_vec());
    data.push(Sha256::digest(entropy)[0]);
    let n = entropy.len() * 3 / 4;
    let list = words();
    let picked: Vec<&str> = (0..n)
        .map(|w| list[(0..11).fold(0usize, |acc, b| acc << 1 | bit(&data, w * 11 + b) as usize)])
        .collect();
    Zeroizing::new(picked.join(" "))
}

/// Fresh random words (12/15/18/21/24).
pub fn generate(word_count: usize) -> Result<Zeroizing<String>, WalletError> {
    if !WORD_COUNTS.contains(&word_count) {
        return Err(WalletError::input("word_count"));
    }
    let mut entropy = Zeroizing::new(vec![0u8; word_count * 4 / 3]);
    crate::random_fill(&mut entropy)?;
    Ok(from_entropy(&entropy))
}

/// Normalises case and whitespace and checks count, words and checksum; returns the normalised phrase.
pub fn parse(phrase: &str) -> Result<Zeroizing<String>, WalletError> {
    let lower = Zeroizing::new(phrase.to_lowercase());
    let ws: Vec<&str> = lower.split_whitespace().collect();
    let n = ws.len();
    if !WORD_COUNTS.contains(&n) {
        return Err(WalletError::InvalidMnemonic("word_count".into()));
    }
    let mut bits = Zeroizing::new(vec![0u8; (n * 11).div_ceil(8)]);
    for (i, w) in ws.iter().enumerate() {
        let idx = words().binary_search(w).map_err(|_| WalletError::InvalidMnemonic("unknown_word".into()))?;
        for b in 0..11 {
            if idx >> (10 - b) & 1 == 1 {
                let pos = i * 11 + b;
                bits[pos / 8] |= 0x80 >> (pos % 8);
            }
        }
    }
    let ent = n * 4 / 3;
    let cs = n / 3;
    if Sha256::digest(&bits[..ent])[0] >> (8 - cs) != bits[ent] >> (8 - cs) {
        return Err(WalletError::InvalidMnemonic("checksum".into()));
    }
    Ok(Zeroizing::new(ws.join(" ")))
}

/// PBKDF2-HMAC-SHA512, 2048 rounds, salt "mnemonic" (empty passphrase); 64 bytes.
pub fn to_seed(phrase: &str) -> Zeroizing<Vec<u8>> {
    let mut seed = Zeroizing::new(vec![0u8; 64]);
    pbkdf2::derive(pbkdf2::PBKDF2_HMAC_SHA512, NonZeroU32::new(2048).unwrap(), b"mnemonic", phrase.as_bytes(), &mut seed);
    seed
}

/// Lowercase hex of the first 16 bytes of SHA-256(seed).
pub fn wallet_id(seed: &[u8]) -> String {
    crate::hexs::encode(&Sha256::digest(seed)[..16])
}
